/*
 * Command-line tool that compiles a sequencer source file with FPGA2ModelBuilder and writes the
 * resulting memory map as hex address/value lines. args4j fills the annotated fields from the
 * arguments before compile runs. When no output file is given, its name is derived from the input
 * name. Unless suppressed, a '#'-prefixed header with checksum, pointers and main addresses
 * precedes the data.
 */
package org.galvirio.ccs.subsystem.rafts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2ModelBuilder;

public class Compiler {

    /**
     * First positional argument; parsing fails with usage output if it is absent.
     */
    @Argument(required = true, usage = "Input (.seq) File")
    private File file;

    /**
     * When omitted, compile builds a name from the input's bare file name, so the output lands
     * relative to the working directory.
     */
    @Argument(required = false, index = 1, usage = "Output (.compiled) file")
    private File outputFile;
    
    @Option(name = "--noheader", usage = "Suppress output file header")
    private boolean noHeader;

    public static void main(String[] args) throws FileNotFoundException, IOException {
        new Compiler().doMain(args);
    }

    /**
     * Argument errors print the message and usage to stderr and return; I/O errors from compile
     * propagate to main.
     */
    private void doMain(String[] args) throws FileNotFoundException, IOException {
        CmdLineParser parser = new CmdLineParser(this);
        try {
            parser.parseArgument(args);
            compile();
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("java Compiler [options...] arguments...");
            parser.printUsage(System.err);
            System.err.println();
        }
    }

    private void compile() throws FileNotFoundException, IOException {
        String fileName = file.getName();
        if (outputFile == null) {
            String outputFileName;
            // Example: "run.seq" becomes "run.compiled", while "run.txt" becomes
            // "run.txt.compiled".
            if (fileName.endsWith(".seq")) {
                outputFileName = fileName.substring(0, fileName.length() - ".seq".length()).concat(".compiled");
            }
            else {
                outputFileName = fileName.concat(".compiled");
            }
            outputFile = new File(outputFileName);
        }
        try (InputStream input = new FileInputStream(file)) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            List<FPGA2Model.AddressAndValue> data = compiled.getMemoryMap();
            // Opening the writer creates the output file or truncates an existing one.
            try (PrintWriter pw = new PrintWriter(outputFile)) {
                if (!noHeader) {
                    printHeader(pw, fileName, compiled);
                }
                // Example: address 0x10 with value 255 prints as "00000010: 000000ff".
                data.forEach((datum) -> pw.printf("%08x: %08x\n", datum.getAddress(), datum.getValue()));
            }
        }
    }

    private void printHeader(final PrintWriter pw, String fileName, FPGA2Model compiled) {
        pw.printf("# Compilation of %s at %s\n", fileName, new Date());
        pw.printf("# Checksum: %08x\n", compiled.computeCheckSum());
        pw.println("#---");
        pw.println("#--- POINTERS");
        pw.println("#---");
        compiled.getPointers().stream().forEach((i) -> {
            // Kind is left-aligned in 20 columns and the offset is printed as three-digit hex.
            pw.printf("# %-20s  %03x  %s\n", i.getKind(), i.getOffset(), i.getName());
        });
        pw.println("#---");
        pw.println("#--- MAINS");
        pw.println("#---");
        compiled.getMainAddresses().entrySet().stream().forEach((i) -> {
            pw.printf("# %-20s  %08x \n", i.getKey(), i.getValue());
        });
    }

}
