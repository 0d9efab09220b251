package com.ixnotec.demo.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: runs a main class of this project as a user runs it, in its own JVM with the
 * stand-ins of stubs/, and lets a test type lines and read what it prints. Also makes audio
 * with espeak-ng and sox and sets what the microphone stand-in hears.
 */
public class Program {

    public static final String CLI = "com.ixnotec.demo.http.HttpInterfaceJavaCmdLineSampleApp";
    static final Path WORK = Paths.get("target", "test-work");

    private final Process process;
    private final StringBuffer output = new StringBuffer();

    public static Program start(String mainClass, String... args) throws IOException {
        return new Program(mainClass, args);
    }

    private Program(String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Djdk.net.hosts.file=stubs/hosts",
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = process.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    output.append(new String(buffer, 0, n, StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", ""));
                }
            } catch (IOException e) {
                output.append(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs to its end, with nothing typed. */
    public static String run(String mainClass, String... args) throws Exception {
        return start(mainClass, args).end();
    }

    /** Waits until what it printed matches regex count times; fails after a minute. */
    public Program await(String regex, int count) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Matcher matcher = pattern.matcher(output);
            int found = 0;
            while (matcher.find()) {
                found++;
            }
            if (found >= count) {
                return this;
            }
        }
        throw new AssertionError("no " + count + " x " + regex + " in:\n" + output);
    }

    public Program type(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        return this;
    }

    /** Ends its standard input, as the end of a pipe does. */
    public Program close() throws IOException {
        process.getOutputStream().close();
        return this;
    }

    /** Waits for the program to end by itself and returns all it printed. */
    public String end() throws Exception {
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("still running:\n" + output);
        }
        Thread.sleep(200);
        return output.toString();
    }

    /** 16 kHz 16-bit mono raw PCM of text spoken by espeak-ng, with silence around it; no dither, so the same each time. */
    public static Path speech(String text, String name) throws Exception {
        Files.createDirectories(WORK);
        Path wav = WORK.resolve(name + ".wav");
        Path raw = WORK.resolve(name + ".pcm");
        exec("espeak-ng", "-v", "en-us+m3", "-w", wav.toString(), text);
        exec("sox", "-D", wav.toString(), "-r", "16000", "-b", "16", "-c", "1", "-e", "signed-integer", "-t", "raw",
                raw.toString(), "pad", "0.5", "1.5");
        Files.delete(wav);
        return raw;
    }

    /** What the microphone stand-in hears from its next opening on; null is silence. */
    public static void hear(Path audio) throws IOException {
        Path mic = Paths.get(System.getenv("MIC_AUDIO"));
        if (audio == null) {
            Files.deleteIfExists(mic);
        } else {
            Files.copy(audio, mic, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void exec(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new AssertionError(String.join(" ", command) + ": " + out);
        }
    }
}
