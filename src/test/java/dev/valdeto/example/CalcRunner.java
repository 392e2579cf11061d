package dev.valdeto.example;

import dev.valdeto.context.LARFContext;
import dev.valdeto.processor.LARFProcessor;
import dev.valdeto.runner.LARFRunner;

/**
 * The Calc console. With an argument, that argument on a line of its own ends each (multi-line)
 * expression.
 */
public class CalcRunner extends LARFRunner {

    public static void main(String[] args) {
        LARFProcessor processor = new LARFProcessor(new CalcConfig(), new LARFContext());
        if (args.length > 0) {
            run("Calc", processor, args[0]);
        } else {
            run("Calc", processor);
        }
    }
}
