package com.torromex.flowsensesdk.PushNotification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.R;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Helpers shared by the push tests: delivering pushes as Android does, and an image server. */
final class PushTestSupport {

    private PushTestSupport() {
    }

    /** Delivers a push as Firebase does: the data map as string extras of a MESSAGING_EVENT intent. */
    static void deliver(String... keyValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(FSFirebaseService.class, intent).create().startCommand(0, 1);
    }

    /** Delivers a Torromex push whose "data" JSON is {"type":type,"push_uuid":uuid} plus extra members. */
    static void deliverType(int type, String uuid, String extraData, String... more) {
        String[] all = Arrays.copyOf(more, more.length + 4);
        all[more.length] = "is_torromex";
        all[more.length + 1] = "true";
        all[more.length + 2] = "data";
        all[more.length + 3] = "{\"type\":" + type + ",\"push_uuid\":\"" + uuid + "\"" + extraData + "}";
        deliver(all);
    }

    static boolean hasRecord(List<String> records, String event, String pushUuid) {
        for (String record : records) {
            if (record.contains("\"event\":\"" + event + "\"") && record.contains("\"push_uuid\":\"" + pushUuid + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** Width of the carousel image shown by a posted carousel notification. */
    static int carouselImageWidth(Context context, Notification notification) {
        View view = notification.contentView.apply(context, new FrameLayout(context));
        ImageView image = view.findViewById(R.id.carousel_landscape_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /** Serves /w{N}.png: a PNG image N pixels wide, so a shown image tells which one it was. */
    static final class ImageServer {
        private final HttpServer server;

        ImageServer() throws Exception {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath();
                int width = Integer.parseInt(name.replaceAll("\\D", ""));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), "png", png);
                exchange.sendResponseHeaders(200, png.size());
                try (OutputStream out = exchange.getResponseBody()) {
                    png.writeTo(out);
                }
            });
            server.start();
        }

        String url(int width) {
            return "http://localhost:" + server.getAddress().getPort() + "/w" + width + ".png";
        }

        void stop() {
            server.stop(0);
        }
    }
}
