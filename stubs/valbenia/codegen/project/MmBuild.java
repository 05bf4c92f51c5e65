/*
 * Stand-in for the Sui Generis code generator (MmBuild of codegen-metamodel.jar), which cannot be
 * had here. It reads the arguments BasePlugin.generate passes and writes, for each .mm file, one
 * Java class into the -g directory: named after the file, with a String field per non-blank line.
 */
package valbenia.codegen.project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MmBuild {
    public static void main(String[] args) throws IOException {
        Path gen = null;
        List<Path> mms = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-g")) gen = Paths.get(args[++i]);
            else if (args[i].matches("-[nmnosp]|-mn")) i += args[i].equals("-p") ? 0 : 1;
            else if (args[i].endsWith(".mm")) mms.add(Paths.get(args[i]));
        }
        if (gen == null) throw new IllegalArgumentException("missing -g directory");
        Files.createDirectories(gen);
        for (Path mm : mms) {
            String file = mm.getFileName().toString();
            String name = Character.toUpperCase(file.charAt(0)) + file.substring(1, file.length() - 3);
            StringBuilder source = new StringBuilder("public class " + name + " {\n");
            for (String line : Files.readAllLines(mm)) {
                if (!line.trim().isEmpty()) source.append("    public String ").append(line.trim()).append(";\n");
            }
            Files.write(gen.resolve(name + ".java"), source.append("}\n").toString().getBytes("UTF-8"));
            System.out.println("generated " + name + " from " + mm);
        }
    }
}
