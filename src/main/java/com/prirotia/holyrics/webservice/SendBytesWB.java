/*
 * Uploads one file chosen by a content Uri to the desktop program and reports the stored path
 * through callbackFilePath. doInBackground first asks the web service for the file's hash and
 * skips the upload on a match. Otherwise it streams the file over an AES-encrypted TCP socket, and
 * only if that throws does it fall back to sending base64 chunks of about 1 MiB through
 * HolyricsWS. The popup shows the percentage sent and is polled for cancellation between reads.
 * Password and connection dialogs offer a retry that restarts the whole upload through
 * MediaPlayerWSUtils.sendBytes.
 */
package com.prirotia.holyrics.webservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.BiFunction;
import com.prirotia.holyrics.util.function.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Send file bytes via Web Service.
 *
 */
public class SendBytesWB extends AsyncTask<Void, Void, Boolean> {

    private final PopUpWaitingDelay popup;
    public final MediaPlayerWSUtils.IMediaPlayerWS player;
    public final Uri uri;
    public final Consumer<String> callbackFilePath;
    private final boolean notification;
    private final boolean multipleFiles;
    /**
     * Chunk threshold for the web-service path. A chunk is sent once the buffer grows past 1048576
     * bytes, so with full 4 KiB reads each chunk is 1052672 bytes (257 reads).
     */
    private static final long MAX_BYTES_UPLOAD = 1024 * 1024;
    /**
     * Socket of the most recent socket upload from any instance. It is closed before a new
     * connection is opened, so a new upload ends the previous one's connection.
     */
    private static volatile Socket LAST_SOCKET;

    public SendBytesWB(MediaPlayerWSUtils.IMediaPlayerWS player, Uri uri, Consumer<String> callbackFilePath, boolean notification, boolean multipleFiles, PopUpWaitingDelay popup) {
        this.player = player;
        this.uri = uri;
        this.callbackFilePath = callbackFilePath;
        this.notification = notification;
        this.multipleFiles = multipleFiles;
        this.popup = popup;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            if (checkHash()) {
                return true;
            }
            try {
                sendWithSocket();
            } catch (Exception ex) {
                // Any exception from the socket path falls back to the chunked web-service upload.
                return sendWithWebService();
            }
        } catch (Exception ex) {
            // Reached when the web-service fallback throws, for example when the Uri cannot be
            // opened. The toast has to be shown on the UI thread.
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(player.getContext(), R.string.msg_error_reading_file, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }

    /**
     * Sends the file in base64 chunks, each carrying the total length and its starting byte offset
     * as index, then a finish message. Returns null as soon as a chunk is refused or the popup is
     * cancelled. The same Pack is reused across chunks, so fields set after the first reply
     * persist into later messages.
     */
    private Boolean sendWithWebService() throws Exception {
        String fileName = FileUtils.getFileName(player.getContext(), uri);
        String fileExtension = FileUtils.getFileExtension(player.getContext(), uri);
        String key = Security.getRemoteControlPasswordMediaWithMD5(player.getContext());
        final Pack sendBytes = Pack
                .create(true)
                .put("password", key)
                .put("request", "sendBytes")
                .put("name", fileName)
                .put("extension", fileExtension)
                .put("starting", true);
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = player.getContext().getContentResolver().openInputStream(uri);
            baos = new ByteArrayOutputStream();
            if (is == null) {
                throw new Exception();
            }
            final byte[] buf = new byte[4 * 1024];
            final long length = FileUtils.getSize(player.getContext(), uri);
            // Byte offset already accepted by the server, which is the index of the next chunk.
            final long[] progress = new long[1];
            final BiFunction<byte[], Long, Boolean> consumer = new BiFunction<byte[], Long, Boolean>() {
                @Override
                public Boolean apply(byte[] bytes, Long index) {
                    sendBytes
                            .put("bytes", Utils.bytesToBase64(bytes))
                            .put("length", length)
                            .put("index", index);
                    // A password or outdated-service dialog retries by restarting the whole upload
                    // from the start rather than resuming this chunk.
                    Pack response = sendBytes(sendBytes, new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayerWSUtils.sendBytes(player, uri, callbackFilePath, notification, multipleFiles);
                        }
                    });
                    if (response == null) {
                        return false;
                    }
                    // The first accepted chunk's reply supplies the server-side fullname, which
                    // later chunks and the finish message carry; it defaults to "#null" when
                    // absent.
                    if (sendBytes.getBoolean("starting")) {
                        sendBytes.put("fullname", response.getString("fullname", "#null"));
                        sendBytes.put("starting", false);
                    }
                    return true;
                }
            };
            while (true) {
                int read = is.read(buf);
                if (read < 0) {
                    break;
                }
                if (popup.isCanceled()) {
                    return null;
                }
                baos.write(buf, 0, read);
                // Progress counts bytes already accepted plus bytes still buffered, so the
                // percentage rises with every 4 KiB read, not only per chunk.
                final long progressFinal = progress[0] + baos.size();
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        popup.setMessage(player.getContext().getString(R.string.word_sending) + ": " + Utils.getPercentageInt(progressFinal, length) + "%");
                    }
                });
                if (baos.size() > MAX_BYTES_UPLOAD) {
                    if (!consumer.apply(baos.toByteArray(), progress[0])) {
                        return null;
                    }
                    // The offset advances only after the server has accepted the chunk.
                    progress[0] += baos.size();
                    baos.reset();
                }
            }
            // Sends the remainder below the threshold. An empty file sends no chunk at all and
            // goes straight to the finish message, which then still has starting=true and no
            // fullname.
            if (baos.size() > 0) {
                if (!consumer.apply(baos.toByteArray(), progress[0])) {
                    return null;
                }
            }
            endBytes(sendBytes);
        } finally {
            Utils.close(baos);
            Utils.close(is);
        }
        return true;
    }

    /**
     * Everything is sent on one TCP connection encrypted with AES/ECB/PKCS5Padding: a 4-byte
     * big-endian header length, the JSON header, the raw file bytes, then 1024 zero bytes. A
     * daemon thread reads the single reply in parallel. Returns normally when the stream opens as
     * null or the popup is cancelled. Write failures close the socket and rethrow.
     */
    private void sendWithSocket() throws Exception {
        final WebServiceUtils.EnumPasswordType passwordType = WebServiceUtils.EnumPasswordType.SEND_FILE;
        Cipher cip = Cipher.getInstance("AES/ECB/PKCS5Padding");
        String sha256 = Security.getSHA256(passwordType.getPassword(player.getContext()));
        // The AES key is the first 16 characters of the SHA-256 string of the send-file password,
        // converted to bytes, which gives an AES-128 key when those characters are single-byte.
        SecretKeySpec key = new SecretKeySpec(sha256.substring(0, 16).getBytes(), "AES");
        cip.init(Cipher.ENCRYPT_MODE, key);
        Utils.close(LAST_SOCKET);
        String ip = WebServiceUtils.getIp(player.getContext());
        Socket socket = null;
        Exception exception = null;
        // Makes up to two connection attempts to a fixed port, each with a 200 ms connect timeout
        // and a 100 ms pause after a failure.
        for (int i = 0; i < 2; i++) {
            try {
                socket = new Socket();
                socket.setSoTimeout(200);
                socket.connect(new InetSocketAddress(ip, 35468), 200);
                break;
            } catch (Exception ex) {
                exception = ex;
                Utils.sleep(100);
            }
        }
        if (socket == null) {
            throw exception;
        }
        LAST_SOCKET = socket;
        final DataInputStream dis = new DataInputStream(socket.getInputStream());
        CipherOutputStream cos = new CipherOutputStream(socket.getOutputStream(), cip);
        // Once connected, the read timeout is raised to 12 s for each read the reply thread makes.
        socket.setSoTimeout(12000);
        // Waits for the single reply from the server; read timeouts just retry
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean waiting = true;
                while (true) {
                    try {
                        if (!waiting) {
                            return;
                        }
                        // Each reply is a 4-byte length followed by that many UTF-8 bytes, read
                        // without decryption.
                        int len = dis.readInt();
                        byte[] bytes = new byte[len];
                        dis.readFully(bytes);
                        final String s = new String(bytes, "UTF-8");
                        switch (s) {
                            // A rejected password or header prompts for the send-file password and
                            // restarts the upload once it is entered.
                            case "invalid_password":
                            case "invalid_header":
                                waiting = false;
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        passwordType.askPassword(player.getContext(), new Runnable() {
                                            @Override
                                            public void run() {
                                                MediaPlayerWSUtils.sendBytes(player, uri, callbackFilePath, notification, multipleFiles);
                                            }
                                        });
                                    }
                                });
                                break;
                            default:
                                // The text after the 8-character prefix is the stored path:
                                // "success=C:/a.mp4" yields "C:/a.mp4". The popup is dismissed
                                // with a success toast before the callback runs.
                                if (s.startsWith("success=")) {
                                    waiting = false;
                                    Utils.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.sleep(250);
                                            onPostExecute(true);
                                            callbackFilePath.accept(s.substring(8));
                                        }
                                    });
                                    break;
                                }
                                // Any other reply is reported as a failure.
                                Utils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.sleep(250);
                                        onPostExecute(false);
                                    }
                                });
                                break;
                        }
                        return;
                    } catch (SocketTimeoutException ex) {

                    } catch (Exception ex) {
                        // Other read errors, such as the socket being closed, end the loop without
                        // reporting anything.
                        waiting = false;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        JsonObject json = new JsonObject();
        String pw = passwordType.getPassword(player.getContext());
        String fileName = FileUtils.getFileName(player.getContext(), uri);
        String fileExtension = FileUtils.getFileExtension(player.getContext(), uri);
        // The header proves the password with a double MD5 of it and joins the name with its
        // extension.
        json.addProperty("allow", Security.getMD5(Security.getMD5(pw)));
        json.addProperty("name", fileName + "." + fileExtension);
        json.addProperty("notification", notification);
        json.addProperty("multiple-files", multipleFiles);

        InputStream is = null;
        try {
            is = player.getContext().getContentResolver().openInputStream(uri);
            if (is == null) {
                return;
            }
            long len = FileUtils.getSize(player.getContext(), uri);
            int[] progress = new int[1];
            json.addProperty("lenBytes", len);
            byte[] bytes = json.toString().getBytes("UTF-8");
            // ByteBuffer writes the header length in big-endian order ahead of the header bytes.
            cos.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
            cos.write(bytes);
            bytes = new byte[2048];
            int i;
            while ((i = is.read(bytes)) >= 0) {
                progress[0] += i;
                cos.write(bytes, 0, i);
                // Cancelling returns before the trailing zero bytes and the flush.
                if (popup.isCanceled()) {
                    return;
                }
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        popup.setMessage(player.getContext().getString(R.string.word_sending) + ": " + Utils.getPercentageInt(progress[0], len) + "%");
                    }
                });
            }
            cos.write(new byte[1024]);
            cos.flush();
        } catch (Exception ex) {
            // Closing the socket also ends the reply thread's blocking read. Rethrowing sends
            // doInBackground to the web-service fallback.
            Utils.close(socket);
            throw ex;
        } finally {
            Utils.close(is);
        }
    }

    /**
     * Asks the web service for the hash of a stored file with this name and extension and compares
     * it with the local file's hash. On a match the server's fullname goes to the callback and no
     * upload happens. A null reply, failed decryption, non-ok status, mismatch or any exception
     * yields false.
     */
    private boolean checkHash() {
        try {
            String fileName = FileUtils.getFileName(player.getContext(), uri);
            String fileExtension = FileUtils.getFileExtension(player.getContext(), uri);
            String key = Security.getRemoteControlPasswordMediaWithMD5(player.getContext());
            Pack sendBytesHash = Pack
                    .create(true)
                    .put("password", key)
                    .put("request", "getObject")
                    .put("get", "file_hash_app")
                    .put("name", fileName)
                    .put("extension", fileExtension)
                    .encrypt(key);
            String responseHash = HolyricsWS.getInstance(player.getContext()).webService(sendBytesHash.toJSon(), 4000);
            if (responseHash == null) {
                return false;
            }
            Pack pResponseHash = Pack.create(responseHash);
            if (pResponseHash == null) {
                return false;
            }
            final Pack pResponseHashDec = Pack.createDecrypt(pResponseHash, key);
            if (pResponseHashDec == null || !pResponseHashDec.isOk()) {
                return false;
            }
            // Any exception here, for example while resolving the Uri to a file path, is caught
            // below and makes the check return false.
            String hash = FileUtils.getHash(new File(FileUtils.toFilePath(player.getContext(), uri)));
            if (pResponseHashDec.getString("hash", "null").equals(hash)) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callbackFilePath.accept(pResponseHashDec.getString("fullname", "null"));
                    }
                });
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (popup != null) {
            popup.dismiss();
        }
        if (success != null) {
            PopUpFactory.toast(player.getContext(), success ? R.string.msg_file_uploaded_successfully : R.string.msg_error_try_again);
        }
    }

    /**
     * Sends the finish message with empty bytes, trying up to three times and rethrowing the third
     * failure; its reply is not checked. It then reports the fullname recorded after the first
     * chunk, or "null" if none was recorded, as happens for an empty file.
     */
    private void endBytes(final Pack pack) throws Exception {
        pack.put("notification", notification)
                .put("multiple-files", multipleFiles)
                .put("bytes", "")
                .put("finish", true);
        String jsonFinish = pack.encrypt(Security.getRemoteControlPasswordMediaWithMD5(player.getContext())).toJSon();
        int count = 0;
        while (count++ < 3) {
            try {
                HolyricsWS.getInstance(player.getContext()).webService(jsonFinish, 4000);
                break;
            } catch (Exception ex) {
                if (count == 3) {
                    throw ex;
                }
            }
        }
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callbackFilePath.accept(pack.getString("fullname", "null"));
            }
        });
    }

    /**
     * Sends one encrypted chunk and returns the decrypted reply, or returns null after scheduling
     * a dialog. An ok or "failed" outer status is decrypted. A null decryption, or an ok reply
     * whose outer pack lacks the "wb" flag, shows the outdated-service dialog. A decrypted
     * "invalid_password" and any other outer error ask for the media password. Each dialog's retry
     * runs repeat.
     */
    private Pack sendBytes(final Pack pack, final Runnable repeat) {
        try {
            String key = Security.getRemoteControlPasswordMediaWithMD5(player.getContext());
            String json = pack.encrypt(key).toJSon();
            String response = HolyricsWS.getInstance(player.getContext()).webService(json, 4000);
            Pack packOriginal = Pack.create(response);
            if (packOriginal.isOk() || packOriginal.error().equals("failed")) {
                Pack p = Pack.createDecrypt(packOriginal, key);
                if (p == null || p.isOk()) {
                    if (p == null || !packOriginal.getBoolean("wb")) {
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                HolyricsWS.outdatedWB(player.getContext(), repeat);
                            }
                        });
                        return null;
                    }
                    return p;
                }
                switch (p.error()) {
                    case "invalid_password":
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.askPassword(player.getContext(), repeat);
                            }
                        });
                        break;
                    default:
                        break;
                }
                return null;
            }
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.askPassword(player.getContext(), repeat);
                }
            });
            return null;
        } catch (ConnectionFailedException ex) {
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    WebServiceUtils.holyricsNotFound(player.getContext(), repeat);
                }
            });
        } catch (Exception ex) {
            PopUpFactory.toast(player.getContext(), R.string.msg_error_try_again);
        }
        return null;
    }
}
