import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Build step, run by Maven before the resources are copied: java src/build/Pack.java PACK_DIR TEXTS OUT_DIR.
 * Packs every file of PACK_DIR into OUT_DIR/res-head.bin and OUT_DIR/bin0, bin1... in the layout
 * that GameResources.loadIndex and loadBytes read, and writes the texts to OUT_DIR/tx.
 */
public class Pack {

    // Bytes per bin file; an entry may run on into the next bin.
    static final int CHUNK_SIZE = 32768;

    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles();
        // listFiles gives no set order; sorting fixes the order of entries and offsets, so the
        // same files always pack the same way.
        Arrays.sort(files);
        File out = new File(args[2]);
        out.mkdirs();

        // res-head.bin: decimal lines ended by CR LF: chunk size, entry count, then per entry its
        // name, length, bin number and offset in that bin.
        StringBuilder head = new StringBuilder();
        head.append(CHUNK_SIZE).append("\r\n").append(files.length).append("\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (File file : files) {
            byte[] data = Files.readAllBytes(file.toPath());
            // An entry's place in the joined stream splits into bin and offset: position 70000 is
            // bin 2, offset 4464 (70000 - 2 * 32768).
            int position = all.size();
            head.append(file.getName()).append("\r\n").append(data.length).append("\r\n")
                .append(position / CHUNK_SIZE).append("\r\n").append(position % CHUNK_SIZE).append("\r\n");
            all.write(data);
        }
        write(new File(out, "res-head.bin"), head.toString().getBytes(StandardCharsets.US_ASCII));
        byte[] packed = all.toByteArray();
        // The last bin holds only what is left over. An empty PACK_DIR writes a head with count 0
        // and no bin file.
        for (int bin = 0; bin * CHUNK_SIZE < packed.length; bin++) {
            int end = Math.min(packed.length, (bin + 1) * CHUNK_SIZE);
            write(new File(out, "bin" + bin), Arrays.copyOfRange(packed, bin * CHUNK_SIZE, end));
        }

        // tx: UTF-16LE after a 2-byte byte order mark, each text ended by CR LF.
        List<String> texts = Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8);
        // Encoded as UTF-16LE, this char becomes the two bytes FF FE.
        StringBuilder tx = new StringBuilder("\uFEFF");
        for (String text : texts) {
            tx.append(text).append("\r\n");
        }
        // The UTF_16LE charset writes no byte order mark of its own, so the one above is the only
        // one.
        write(new File(out, "tx"), tx.toString().getBytes(StandardCharsets.UTF_16LE));
    }

    static void write(File file, byte[] data) throws IOException {
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }
}
