/*
 * Stand-in for the program on the PC that the app sends files to (that program can't be had
 * here). It serves the three things the app asks of it, on the ports of a Mac/Linux PC:
 * discovery (UDP 3808), the web service (SOAP over HTTP 3888) and the file socket (TCP 35468).
 * It uses the app's own Pack, Security and FileUtils, so that both sides speak one format.
 *
 * Usage: PcStandIn FOLDER MEDIA_PASSWORD SEND_FILE_PASSWORD [no-socket]
 * stubs/pc-host.sh runs it inside the project's own test host.
 */

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.Pack;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PcStandIn {

    private static final String PING = "#getServerHolyrics";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final int MAX_HEADER = 64 * 1024;

    private final File folder;
    private final String mediaKey;
    private final String sendFilePassword;

    PcStandIn(File folder, String mediaPassword, String sendFilePassword) {
        this.folder = folder;
        this.mediaKey = Security.getMD5(mediaPassword, 7);
        this.sendFilePassword = sendFilePassword;
    }

    public static void main(String[] args) throws Exception {
        PcStandIn pc = new PcStandIn(new File(args[0]).getAbsoluteFile(), args[1], args[2]);
        pc.folder.mkdirs();
        final DatagramSocket udp = new DatagramSocket(3808);
        start(() -> pc.answerSearches(udp));
        HttpServer http = HttpServer.create(new InetSocketAddress(3888), 0);
        http.createContext("/holyricsWS", pc::serveSoap);
        http.start();
        if (args.length < 4 || !args[3].equals("no-socket")) {
            final ServerSocket server = new ServerSocket(35468);
            start(() -> pc.acceptFiles(server));
        }
        System.out.println("ready: " + ownAddress() + ", folder " + pc.folder);
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }

    // Discovery: the app's search datagram is answered with this PC's site-local IPv4 address.
    private void answerSearches(DatagramSocket udp) {
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                udp.receive(packet);
                if (PING.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) {
                    byte[] ip = ownAddress().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(ip, ip.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String ownAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    // Web service: SOAP 1.1, operation webService, whose arg0 and reply are a Pack's JSON.
    private void serveSoap(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = (Element) document.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
            Element operation = (Element) body.getElementsByTagNameNS("*", "*").item(0);
            if (!"webService".equals(operation.getLocalName())) {
                throw new IllegalArgumentException("unknown operation " + operation.getLocalName());
            }
            String arg0 = operation.getElementsByTagName("arg0").item(0).getTextContent();
            reply = "<ns2:webServiceResponse xmlns:ns2=\"" + operation.getNamespaceURI() + "\"><return>"
                    + escape(webService(arg0)) + "</return></ns2:webServiceResponse>";
        } catch (Exception e) {
            status = 500;
            reply = "<S:Fault><faultcode>S:Server</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></S:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + SOAP_ENV + "\"><S:Body>"
                + reply + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String webService(String json) throws Exception {
        Pack request = Pack.createDecrypt(Pack.create(json), mediaKey);
        if (request == null || !request.isOk()) {
            return Pack.create(false, "invalid_password").toJSon();
        }
        File file = new File(folder, request.getString("name", "") + "." + request.getString("extension", ""));
        Pack response;
        switch (request.getString("request", "")) {
            case "getObject":
                if (!"file_hash_app".equals(request.getString("get", "")) || !file.isFile()) {
                    response = Pack.create(false);
                    break;
                }
                response = Pack.create(true)
                        .put("hash", FileUtils.getHash(file))
                        .put("fullname", file.getPath());
                break;
            case "sendBytes":
                if (request.getBoolean("starting")) {
                    new FileOutputStream(file).close();
                }
                String bytes = request.getString("bytes", "");
                if (!bytes.isEmpty()) {
                    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                        out.seek(request.getLong("index", 0));
                        out.write(Utils.base64ToBytes(bytes));
                    }
                }
                if (request.getBoolean("finish")) {
                    System.out.println("received through the web service: " + file);
                }
                response = Pack.create(true).put("fullname", file.getPath());
                break;
            default:
                response = Pack.create(false, "unknown_request");
                break;
        }
        return response.encrypt(mediaKey).put("wb", true).toJSon();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // File socket: an AES stream holding a JSON header and the file's bytes.
    private void acceptFiles(ServerSocket server) {
        while (true) {
            try {
                final Socket socket = server.accept();
                start(() -> receiveFile(socket));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void receiveFile(Socket socket) {
        try {
            socket.setSoTimeout(5000);
            String reply;
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                String key = Security.getSHA256(sendFilePassword).substring(0, 16);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
                DataInputStream in = new DataInputStream(new CipherInputStream(socket.getInputStream(), cipher));
                int length = in.readInt();
                if (length < 0 || length > MAX_HEADER) {
                    throw new IOException("header length " + length);
                }
                byte[] header = new byte[length];
                in.readFully(header);
                JsonObject json = JsonParser.parseString(new String(header, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!Security.getMD5(Security.getMD5(sendFilePassword)).equals(json.get("allow").getAsString())) {
                    reply = "invalid_password";
                } else {
                    File file = new File(folder, new File(json.get("name").getAsString()).getName());
                    long remaining = json.get("lenBytes").getAsLong();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8 * 1024];
                        while (remaining > 0) {
                            int read = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                            if (read < 0) {
                                throw new IOException("stream ended early");
                            }
                            out.write(buf, 0, read);
                            remaining -= read;
                        }
                    }
                    System.out.println("received through the socket: " + file);
                    reply = "success=" + file.getPath();
                }
            } catch (Exception e) {
                reply = "invalid_header";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
            socket.shutdownOutput();
            // The app keeps its end open: what it still sends is read and dropped before closing.
            while (socket.getInputStream().read(new byte[1024]) >= 0) {
            }
        } catch (IOException e) {
            // the app closed the socket or stopped sending
        } finally {
            Utils.close(socket);
        }
    }
}
