/*
 * Build-time tool: turns a text string table (one string per line, line N is index N-1,
 * a literal \n becomes a newline) into the binary table Main.initStrings reads:
 * an int count, then each string with DataOutputStream.writeUTF.
 * Usage: java tools/StringTable.java <in.txt> <out.bin>
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class StringTable {
    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        File out = new File(args[1]);
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (DataOutputStream data = new DataOutputStream(new FileOutputStream(out))) {
            data.writeInt(lines.size());
            for (String line : lines) {
                data.writeUTF(line.replace("\\n", "\n"));
            }
        }
    }
}
