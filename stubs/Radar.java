// Tient lieu de la radio (le radar), qu'aucune machine n'a ici : un petit serveur HTTP/1.0 sur
// 127.0.0.1 qui sert en GET les fichiers d'un dossier (200 et leurs octets, 404 sinon).
// Usage : java stubs/Radar.java PORT DOSSIER ; il tourne jusqu'à ce qu'on l'arrête.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Radar {
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]).toAbsolutePath().normalize();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] req = String.valueOf(in.readLine()).split(" ");
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { } // en-têtes
                Path f = req.length < 2 ? dir
                        : dir.resolve(URLDecoder.decode(req[1].split("\\?")[0], StandardCharsets.UTF_8).replaceFirst("^/+", "")).normalize();
                OutputStream out = s.getOutputStream();
                boolean found = "GET".equals(req[0]) && f.startsWith(dir) && Files.isRegularFile(f);
                byte[] body = found ? Files.readAllBytes(f) : new byte[0];
                out.write(((found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } catch (IOException e) { System.err.println("radar : " + e); }
        }
    }
}
