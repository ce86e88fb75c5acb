package net.priridex.pingmyserver.repositories;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * This installation's id: a random UUID made on the first call and kept in the file
 * "INSTALLATION" of the app's files dir, so later calls and restarts read the same id back.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Synchronized on the class so that two first calls in one process cannot both write a new id.
     */
    public synchronized static String id(Context context) {
        File file = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!file.exists()) {
                FileOutputStream out = new FileOutputStream(file);
                // A UUID string is 36 ASCII characters, so the file holds 36 bytes.
                out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                out.close();
            }
            FileInputStream in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = in.read(bytes);
            in.close();
            return new String(bytes, 0, read, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
