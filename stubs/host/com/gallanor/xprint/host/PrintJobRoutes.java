package com.gallanor.xprint.host;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the print-job report endpoint of the app's server
 * (POST /v1/device/printer/report/job/): keeps each signed-in user's job reports (printer sn,
 * times, outcome, error codes, file facts) and answers with the job's number for that printer.
 */
public class PrintJobRoutes {
    public static PrintJobRoutes routes;

    /** every report: the request's fields plus "user". */
    public final List<JSONObject> jobs = new ArrayList<>();

    public static void install(AppServer s) {
        final PrintJobRoutes p = new PrintJobRoutes();
        routes = p;
        s.route("POST", "/v1/device/printer/report/job/", req -> {
            AppServer.Account a = req.user();
            JSONObject job = new JSONObject(req.params).put("user", a.id);
            String sn = req.param("sn");
            req.param("finish_status");
            int number = 1;
            synchronized (p) {
                for (JSONObject j : p.jobs) {
                    if (sn.equals(j.getString("sn"))) {
                        number++;
                    }
                }
                p.jobs.add(job);
            }
            return new JSONObject().put("sn", sn).put("job", number);
        });
    }
}
