// Stand-in for the host platform: the host's part of starting a form from the command line.
//   Runner [--data FILE] [--pk ID] [--param KEY=VALUE]... [--list] FORMID ACTION...
// It loads the data file, opens the form (or the list of an entity) with its plug-ins, applies the
// actions in order, prints after each what the forms now show, and saves the data file at the end.
package kd.bos.host;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(System.getProperty("fpm.data", "run/data.json"));
        Object pk = null;
        boolean list = false;
        boolean linked = false;
        String formId = null;
        List<String> actions = new ArrayList<>();
        Map<String, Object> params = new java.util.LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i])) {
                data = Paths.get(args[++i]);
            } else if ("--pk".equals(args[i])) {
                pk = Long.valueOf(args[++i]);
            } else if ("--param".equals(args[i])) {
                String[] pair = args[++i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                // a whole number written with an L suffix (report_id=9001L) is handed over as a Long id
                params.put(pair[0], value.matches("-?\\d+L") ? (Object) Long.valueOf(value.substring(0, value.length() - 1)) : value);
            } else if ("--jparam".equals(args[i])) {
                String[] pair = args[++i].split("=", 2);
                params.put(pair[0], Values.fromJson(com.alibaba.fastjson.JSON.parse(pair[1])));
                linked = true;
            } else if ("--list".equals(args[i])) {
                list = true;
            } else if (formId == null) {
                formId = args[i];
            } else {
                actions.add(args[i]);
            }
        }
        if (formId == null) {
            System.err.println("usage: start [--data FILE] [--pk ID] [--param KEY=VALUE]... [--list] FORMID ACTION...");
            System.exit(2);
        }
        Store.loadFile(data);
        Host host = new Host();
        System.out.println("> open " + (list ? "list " : "") + formId + (pk == null ? "" : " --pk " + pk));
        Map<FormView, Map<String, String>> before = new java.util.LinkedHashMap<>();
        try {
            FormView view = list ? host.openList(formId, params) : linked ? host.openLinkedForm(formId, params) : host.openForm(formId, pk, params);
        } catch (RuntimeException e) {
            System.out.println("  ! " + e);
            if (Boolean.getBoolean("host.trace")) {
                e.printStackTrace(System.out);
            }
        }
        print(host, before);
        for (String action : actions) {
            System.out.println("> " + action);
            before = host.snapshots();
            try {
                host.act(action);
            } catch (RuntimeException e) {
                System.out.println("  ! " + e);
                if (Boolean.getBoolean("host.trace")) {
                    e.printStackTrace(System.out);
                }
            }
            print(host, before);
        }
        Store.saveFile(data);
        System.out.println("> saved " + data);
    }

    static void print(Host host, Map<FormView, Map<String, String>> before) {
        for (String line : host.drain()) {
            System.out.println("  " + line);
        }
        for (Map.Entry<FormView, Map<String, String>> form : host.snapshots().entrySet()) {
            Map<String, String> old = before.getOrDefault(form.getKey(), new java.util.HashMap<>());
            for (Map.Entry<String, String> e : form.getValue().entrySet()) {
                String was = old.get(e.getKey());
                if (!e.getValue().equals(was) && !(was == null && e.getValue().isEmpty())) {
                    System.out.println("  [" + form.getKey().getFormId() + "] " + e.getKey() + " = " + e.getValue()
                            + (was == null || was.isEmpty() ? "" : "   (was " + was + ")"));
                }
            }
        }
    }
}
