import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** A build step after aapt. Debian's aapt always gives the type «attr» the first type id, while
 *  R.java gives it to «color», so res/values/public.xml numbers every type one above R.java. This
 *  drops the empty attr type from the packaged resources and moves every type id of the app one
 *  down, in resources.arsc and in the compiled XML files, so that the ids equal R.java's.
 *  Usage: java build/ResourceIds.java resources.ap_ */
public class ResourceIds {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]), tmp = Path.of(args[0] + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp.toFile()))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) data = table(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) xml(b);
                ZipEntry n = new ZipEntry(e.getName());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** a reference to the app's own resources, 0x7fTTEEEE, one type lower */
    private static void ref(ByteBuffer b, int at) {
        int v = b.getInt(at);
        if (v >>> 24 == 0x7f && (v >>> 16 & 0xff) > 1) b.putInt(at, v - 0x10000);
    }

    /** a Res_value: size, res0, dataType, data; references and attribute references are moved */
    private static void value(ByteBuffer b, int at) {
        int type = b.get(at + 3) & 0xff;
        if (type == 1 || type == 2) ref(b, at + 4);
    }

    private static byte[] table(ByteBuffer b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int header = b.getShort(2);
        out.write(b.array(), 0, header);
        for (int at = header; at < b.limit(); at += b.getInt(at + 4)) {
            if (b.getShort(at) != 0x0200) {
                out.write(b.array(), at, b.getInt(at + 4));
                continue;
            }
            int start = out.size(), pkgHeader = b.getShort(at + 2), end = at + b.getInt(at + 4);
            // the type names: the first, «attr», goes to the end, so that name i belongs to type i + 1
            int pool = at + b.getInt(at + 268), count = b.getInt(pool + 8);
            int first = b.getInt(pool + 28);
            for (int i = 0; i < count - 1; i++) b.putInt(pool + 28 + 4 * i, b.getInt(pool + 32 + 4 * i));
            b.putInt(pool + 28 + 4 * (count - 1), first);
            b.putInt(at + 272, b.getInt(at + 272) - 1);
            for (int c = at + pkgHeader; c < end; c += b.getInt(c + 4)) {
                int kind = b.getShort(c), id = b.get(c + 8) & 0xff;
                if (kind == 0x0202 && id == 1) continue; // the empty attr type
                if (kind == 0x0201) entries(b, c);
                if (kind == 0x0201 || kind == 0x0202) b.put(c + 8, (byte) (id - 1));
            }
            out.write(b.array(), at, pkgHeader);
            for (int c = at + pkgHeader; c < end; c += b.getInt(c + 4))
                if (!(b.getShort(c) == 0x0202 && b.get(c + 8) == 1 && b.getInt(c + 12) == 0))
                    out.write(b.array(), c, b.getInt(c + 4));
            byte[] done = out.toByteArray();
            ByteBuffer.wrap(done).order(ByteOrder.LITTLE_ENDIAN).putInt(start + 4, done.length - start);
            out.reset();
            out.write(done, 0, done.length);
        }
        byte[] done = out.toByteArray();
        ByteBuffer.wrap(done).order(ByteOrder.LITTLE_ENDIAN).putInt(4, done.length);
        return done;
    }

    /** the values of one ResTable_type chunk: plain values, and a bag's parent and items */
    private static void entries(ByteBuffer b, int c) {
        int count = b.getInt(c + 12), start = c + b.getInt(c + 16), offsets = c + b.getShort(c + 2);
        for (int i = 0; i < count; i++) {
            int o = b.getInt(offsets + 4 * i);
            if (o == -1) continue;
            int e = start + o, size = b.getShort(e);
            if ((b.getShort(e + 2) & 1) == 0) {
                value(b, e + size);
                continue;
            }
            ref(b, e + 8);
            for (int m = 0, n = b.getInt(e + 12); m < n; m++) {
                ref(b, e + size + 12 * m);
                value(b, e + size + 12 * m + 4);
            }
        }
    }

    /** the attribute values of every element of a compiled XML file */
    private static void xml(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0102) continue;
            int ext = c + 16, first = ext + b.getShort(ext + 8), size = b.getShort(ext + 10);
            for (int a = 0, n = b.getShort(ext + 12); a < n; a++) value(b, first + size * a + 12);
        }
    }
}
