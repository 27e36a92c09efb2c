package com.jaltato.xiaohacar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Stand-in (stubs/) for the maker's server, on the JDK's HttpServer at localhost:
 * GET activation?sn=SN answers {"code":0} for a serial of the activated file, else
 * {"code":1,"msg":"未激活"}; GET ota?type=T&version=V names the newest file (by name) of the
 * firmware folder for V's model, the part before '_'; GET firmware/NAME serves that file.
 */
public class ServerStandIn {
    private final HttpServer server;
    private final File firmware;
    private final Set<String> activated = new HashSet<>();

    public ServerStandIn(int port, File firmware, File activatedSerials) throws IOException {
        this.firmware = firmware;
        for (String line : Files.readAllLines(activatedSerials.toPath())) {
            activated.add(line.trim());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/activation", ex -> reply(ex, 200, activated.contains(query(ex, "sn"))
                ? "{\"code\":0}" : "{\"code\":1,\"msg\":\"未激活\"}"));
        server.createContext("/ota", ex -> {
            String model = query(ex, "version").split("_")[0] + "_";
            File[] files = firmware.listFiles((dir, name) -> name.startsWith(model));
            Optional<File> newest = Arrays.stream(files == null ? new File[0] : files)
                    .max(Comparator.comparing(File::getName));
            if (newest.isPresent()) {
                String name = newest.get().getName();
                reply(ex, 200, "{\"ota_version\":\"" + name + "\",\"url\":\"firmware/" + name + "\"}");
            } else {
                reply(ex, 404, "{\"code\":1,\"msg\":\"no firmware\"}");
            }
        });
        server.createContext("/firmware/", ex -> {
            File file = new File(firmware, ex.getRequestURI().getPath().substring("/firmware/".length()));
            if (file.isFile() && file.getParentFile().equals(firmware)) {
                reply(ex, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(ex, 404, "not found");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String query(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
