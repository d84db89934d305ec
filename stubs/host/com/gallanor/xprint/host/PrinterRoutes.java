package com.gallanor.xprint.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the printer endpoints of the app's server: binding a printer to the signed-in
 * account, the printer's report, and the firmware files that the firmware upgrade check
 * (CoreRoutes) offers.
 * A firmware file is "XPFW", major, minor, then the image; its checksum is the 16-bit byte sum,
 * which is what the printer stand-in (XPrintPrinter) checks.
 */
public class PrinterRoutes {
    /** Bound printers by serial: the bind parameters plus "account" (the account id). */
    public final Map<String, JSONObject> bound = new HashMap<>();
    /** Every report received, with "account". */
    public final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, byte[]> firmwareFiles = new HashMap<>();
    private AppServer server;

    public static PrinterRoutes routes;

    static void install(AppServer s) {
        final PrinterRoutes p = new PrinterRoutes();
        p.server = s;
        routes = p;

        // A printer is bound to one account; binding it again moves it.
        s.route("POST", "/v1/device/printer/bind/", req -> {
            AppServer.Account a = req.user();
            JSONObject printer = new JSONObject(req.params).put("account", a.id);
            p.bound.put(req.param("sn"), printer);
            return null;
        });

        // The printer's report: only for a printer bound to this account.
        s.route("PUT", "/v1/device/printer/report/", req -> {
            AppServer.Account a = req.user();
            JSONObject printer = p.bound.get(req.param("sn"));
            if (printer == null || !a.id.equals(printer.getString("account"))) {
                throw new AppServer.Refused(40401, "打印机未绑定");
            }
            p.reports.add(new JSONObject(req.params).put("account", a.id));
            return null;
        });

        s.http.createContext("/firmware/", (HttpExchange ex) -> {
            byte[] body = p.firmwareFiles.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
            ex.close();
        });
    }

    /** Publishes firmware major.minor: the upgrade check offers it from now on, with its URL and checksum. */
    public synchronized void offerFirmware(int major, int minor) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write("XPFW".getBytes("US-ASCII"));
        image.write(major);
        image.write(minor);
        for (int i = 0; i < 150 * 1024; i++) {
            image.write((i * 31 + major * 7 + minor) & 0xff);
        }
        byte[] file = image.toByteArray();
        int sum = 0;
        for (byte b : file) {
            sum += b & 0xff;
        }
        String path = "/firmware/xprint_" + major + "_" + minor + ".bin";
        firmwareFiles.put(path, file);
        CoreRoutes.routes.latestFirmware = new JSONObject().put("new_version", major + "." + minor)
                .put("url", server.baseUrl + path.substring(1)).put("description", "修复已知问题")
                .put("checksum", sum & 0xffff);
    }
}
