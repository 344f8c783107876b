package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's TextRecognition (ML Kit is not served here): the recogniser hands the
 * bitmap's pixels to Debian's tesseract (chi_sim) off the main thread and delivers its blocks,
 * with their bounding boxes, through a real Task.
 */
public final class TextRecognition {
    /**
     * Recognitions queue and run one at a time on this daemon thread, in call order; ML Kit runs
     * its own on-device model rather than an outside process.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognition");
        t.setDaemon(true);
        return t;
    });

    private TextRecognition() {
    }

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer() {
            private volatile boolean closed;

            @Override
            public Task<Text> process(InputImage image) {
                TaskCompletionSource<Text> result = new TaskCompletionSource<>();
                if (closed) {
                    result.setException(new IllegalStateException("recognizer closed"));
                    return result.getTask();
                }
                Bitmap bitmap = image.getBitmapInternal();
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                WORKER.execute(() -> {
                    try {
                        result.setResult(recognize(pixels, w, h));
                    } catch (Exception e) {
                        result.setException(e);
                    }
                });
                return result.getTask();
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private static Text recognize(int[] pixels, int w, int h) throws IOException, InterruptedException {
        File in = File.createTempFile("ocr", ".ppm");
        try {
            try (OutputStream out = new FileOutputStream(in)) {
                out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                byte[] rgb = new byte[w * h * 3];
                for (int i = 0; i < pixels.length; i++) {
                    rgb[i * 3] = (byte) (pixels[i] >> 16);
                    rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
                    rgb[i * 3 + 2] = (byte) pixels[i];
                }
                out.write(rgb);
            }
            // Needs a tesseract binary with chi_sim data on the PATH; if it is missing or exits
            // non-zero, an IOException fails the Task, where ML Kit needs no outside program.
            Process p = new ProcessBuilder("tesseract", in.getPath(), "stdout", "-l", "chi_sim", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("tesseract failed with exit code " + p.exitValue());
            return parse(tsv);
        } finally {
            in.delete();
        }
    }

    /** Tesseract's TSV: one block per block_num, its lines' words joined, lines by newlines. */
    private static Text parse(String tsv) {
        Map<String, StringBuilder> lines = new LinkedHashMap<>();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0])) continue;
            String word = f[11].trim();
            if (word.isEmpty()) continue;
            String block = f[2];
            String line = block + "/" + f[3] + "/" + f[4];
            int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
            Rect r = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            boxes.computeIfAbsent(block, k -> new Rect(r)).union(r);
            StringBuilder sb = lines.computeIfAbsent(line, k -> new StringBuilder());
            // A space goes between two words only when either side is ASCII, so Chinese characters
            // run together while Latin words and digits stay apart.
            if (sb.length() > 0 && (sb.charAt(sb.length() - 1) < 0x80 || word.charAt(0) < 0x80)) sb.append(' ');
            sb.append(word);
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, Rect> b : boxes.entrySet()) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, StringBuilder> l : lines.entrySet()) {
                if (!l.getKey().startsWith(b.getKey() + "/")) continue;
                if (text.length() > 0) text.append('\n');
                text.append(l.getValue());
            }
            blocks.add(new Text.TextBlock(text.toString(), b.getValue()));
            if (all.length() > 0) all.append('\n');
            all.append(text);
        }
        return new Text(all.toString(), blocks);
    }
}
