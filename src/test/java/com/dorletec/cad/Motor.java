package com.dorletec.cad;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** What the stand-in engine heard: the lines of the file that DORLETEC_MOTOR names. */
final class Motor {
    private static final Path ARCHIVO = Path.of(System.getProperty("dorletec.motor"));

    private Motor() {}

    static void borrar() throws IOException {
        Files.deleteIfExists(ARCHIVO);
    }

    static List<String> lineas() throws IOException {
        return Files.exists(ARCHIVO) ? Files.readAllLines(ARCHIVO, StandardCharsets.UTF_8) : List.of();
    }
}
