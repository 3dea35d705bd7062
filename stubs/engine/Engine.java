/*
 * A plain stand-in for the verification engine. The real engine is a separate host program and is
 * not rebuilt here. This one reads the system as XML, resolves its instances and explores the
 * untimed location graph: a transition without sync moves one instance, "c!" in one instance
 * pairs with "c?" in another; guards, invariants, clocks and variables are ignored.
 * Started by ../bin-Linux/server: stdin/stdout, or with "--port N" TCP on localhost.
 */
import java.io.*;
import java.net.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

public class Engine {
    /* the loaded system, per instance */
    String[] names;
    String[][] ids;
    String[][] locations;
    int[] init;
    /* transitions as {source, target} and their sync ("" for none) */
    int[][][] edges;
    String[][] syncs;
    boolean trace;

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--port")) {
            ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getLoopbackAddress());
            while (true) {
                Socket socket = server.accept();
                try {
                    new Engine().serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {}
                socket.close();
            }
        }
        new Engine().serve(System.in, System.out);
    }

    void serve(InputStream is, OutputStream os) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        Writer out = new OutputStreamWriter(os, "UTF-8");
        String line;
        while ((line = in.readLine()) != null && !(line = line.trim()).equals("quit")) {
            if (line.length() == 0) continue;
            String reply;
            try {
                reply = handle(line, in);
            } catch (Exception e) {
                reply = "ERROR " + e.getMessage();
            }
            out.write(reply.replace('\n', ' ') + "\n");
            out.flush();
        }
    }

    String handle(String line, BufferedReader in) throws Exception {
        String[] parts = line.split(" ", 2);
        String command = parts[0], arg = parts.length > 1 ? parts[1].trim() : "";
        if (command.equals("model")) {
            char[] xml = new char[Integer.parseInt(arg)];
            for (int n = 0, r; n < xml.length; n += r) {
                if ((r = in.read(xml, n, xml.length - n)) < 0) throw new EOFException("Model text ended early.");
            }
            return load(new String(xml));
        }
        if (command.equals("options")) {
            trace = arg.equals("trace=some");
            return "OK";
        }
        if (names == null) throw new Exception("No model loaded.");
        if (command.equals("query")) return query(arg);
        if (command.equals("successors")) {
            StringTokenizer t = new StringTokenizer(arg);
            if (t.countTokens() != names.length) throw new Exception("Expected " + names.length + " location ids.");
            int[] state = new int[names.length];
            for (int i = 0; i < state.length; i++) state[i] = index(ids[i], t.nextToken(), "location id");
            StringBuffer b = new StringBuffer("OK");
            Vector steps = successors(state);
            for (int s = 0; s < steps.size(); s += 2) {
                int[] next = (int[])steps.elementAt(s + 1);
                b.append(s == 0 ? " " : ";").append(steps.elementAt(s)).append('|');
                for (int i = 0; i < next.length; i++) b.append(i > 0 ? " " : "").append(ids[i][next[i]]);
            }
            return b.toString();
        }
        throw new Exception("Unknown command " + command + ".");
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static int index(String[] a, String s, String what) throws Exception {
        for (int i = 0; i < a.length; i++) if (a[i].equals(s)) return i;
        throw new Exception("Unknown " + what + " " + s + ".");
    }

    String load(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        names = null;
        Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Hashtable templates = new Hashtable();
        NodeList list = root.getElementsByTagName("template");
        for (int i = 0; i < list.getLength(); i++) templates.put(text((Element)list.item(i), "name"), list.item(i));

        // "P1 := P(1);" makes an instance; "system P1, Q;" lists them (a template: its own instance)
        Hashtable instances = new Hashtable();
        String[] system = null;
        String text = (text(root, "instantiation") + "\n" + text(root, "system")).replaceAll("//[^\n]*", "");
        String[] statements = text.split(";");
        for (int i = 0; i < statements.length; i++) {
            String s = statements[i].trim();
            int assign = s.indexOf(":=");
            if (assign > 0) {
                String right = s.substring(assign + 2).trim();
                instances.put(s.substring(0, assign).trim(), right.indexOf('(') < 0 ? right : right.substring(0, right.indexOf('(')).trim());
            } else if (s.startsWith("system")) {
                system = s.substring(6).trim().split("[\\s,]+");
            }
        }
        if (system == null || system[0].length() == 0) throw new Exception("No system line.");

        // names is set last: a refused model leaves none loaded
        int n = system.length;
        String[] names = new String[n];
        ids = new String[n][];
        locations = new String[n][];
        syncs = new String[n][];
        init = new int[n];
        edges = new int[n][][];
        StringBuffer reply = new StringBuffer("OK");
        for (int i = 0; i < n; i++) {
            names[i] = system[i];
            String name = instances.containsKey(names[i]) ? (String)instances.get(names[i]) : names[i];
            Element t = (Element)templates.get(name);
            if (t == null) throw new Exception("Unknown template " + name + ".");
            NodeList locs = t.getElementsByTagName("location");
            ids[i] = new String[locs.getLength()];
            locations[i] = new String[locs.getLength()];
            for (int j = 0; j < ids[i].length; j++) {
                ids[i][j] = ((Element)locs.item(j)).getAttribute("id");
                String location = text((Element)locs.item(j), "name");
                locations[i][j] = location.length() > 0 ? location : ids[i][j];
            }
            init[i] = ref(t, "init", i);
            NodeList trans = t.getElementsByTagName("transition");
            edges[i] = new int[trans.getLength()][];
            syncs[i] = new String[trans.getLength()];
            for (int j = 0; j < edges[i].length; j++) {
                Element e = (Element)trans.item(j);
                edges[i][j] = new int[] { ref(e, "source", i), ref(e, "target", i) };
                syncs[i][j] = text(e, "sync").replaceAll("\\s", "");
            }
            reply.append(' ').append(names[i]).append('=').append(name).append(':').append(ids[i][init[i]]);
        }
        this.names = names;
        return reply.toString();
    }

    /** The location index that the ref of e's first tag child names, in instance i. */
    int ref(Element e, String tag, int i) throws Exception {
        NodeList l = e.getElementsByTagName(tag);
        if (l.getLength() == 0) throw new Exception("Missing " + tag + ".");
        return index(ids[i], ((Element)l.item(0)).getAttribute("ref"), "location id");
    }

    String move(int i, int[] edge) {
        return names[i] + ": " + locations[i][edge[0]] + " -> " + locations[i][edge[1]];
    }

    /** The enabled steps from state: description, next state, description, next state... */
    Vector successors(int[] state) {
        Vector steps = new Vector();
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < edges[i].length; j++) {
                int[] e = edges[i][j];
                String sync = syncs[i][j];
                if (e[0] != state[i]) continue;
                if (sync.length() == 0) {
                    int[] next = (int[])state.clone();
                    next[i] = e[1];
                    steps.addElement(move(i, e));
                    steps.addElement(next);
                } else if (sync.endsWith("!")) {
                    String channel = sync.substring(0, sync.length() - 1);
                    for (int k = 0; k < names.length; k++) {
                        for (int m = 0; k != i && m < edges[k].length; m++) {
                            int[] f = edges[k][m];
                            if (f[0] != state[k] || !syncs[k][m].equals(channel + "?")) continue;
                            int[] next = (int[])state.clone();
                            next[i] = e[1];
                            next[k] = f[1];
                            steps.addElement(move(i, e) + ", " + move(k, f) + " (" + channel + ")");
                            steps.addElement(next);
                        }
                    }
                }
            }
        }
        return steps;
    }

    String query(String formula) throws Exception {
        boolean exists = formula.startsWith("E<>");
        if (!exists && !formula.startsWith("A[]")) throw new Exception("A query starts with E<> or A[].");
        StringTokenizer t = new StringTokenizer(formula.substring(3).replaceAll("([()])", " $1 "));
        tokens = new Vector();
        while (t.hasMoreTokens()) tokens.addElement(t.nextToken());
        Object f = parse(0);
        if (!tokens.isEmpty()) throw new Exception("Unexpected " + tokens.elementAt(0) + " in query.");

        // breadth-first search; parents keeps the way back for the trace
        Hashtable parents = new Hashtable();
        Vector queue = new Vector();
        queue.addElement(init);
        parents.put(Arrays.toString(init), "");
        int[] found = null;
        while (!queue.isEmpty() && found == null) {
            int[] state = (int[])queue.remove(0);
            Vector steps = successors(state);
            if (eval(f, state, steps.isEmpty()) == exists) found = state;
            for (int s = 1; s < steps.size(); s += 2) {
                int[] next = (int[])steps.elementAt(s);
                if (!parents.containsKey(Arrays.toString(next))) {
                    parents.put(Arrays.toString(next), state);
                    queue.addElement(next);
                }
            }
        }
        StringBuffer b = new StringBuffer((found != null) == exists ? "SATISFIED" : "NOT SATISFIED");
        int end = b.length();
        for (Object s = found; trace && s instanceof int[]; s = parents.get(Arrays.toString((int[])s))) {
            int[] state = (int[])s;
            StringBuffer line = new StringBuffer("|");
            for (int i = 0; i < state.length; i++) line.append(i > 0 ? " " : "").append(names[i]).append('.').append(locations[i][state[i]]);
            b.insert(end, line);
        }
        return b.toString();
    }

    /* formula parser: level 0 is "or", 1 is "and", 2 is "not" f | ( f ) | deadlock | Inst.loc.
       A formula is an Object[] {op, f, g} tree or an int[] {instance, location}. */
    Vector tokens;

    String next() throws Exception {
        if (tokens.isEmpty()) throw new Exception("Query ends early.");
        return (String)tokens.remove(0);
    }

    Object parse(int level) throws Exception {
        if (level < 2) {
            String op = level == 0 ? "or" : "and";
            Object f = parse(level + 1);
            while (!tokens.isEmpty() && tokens.elementAt(0).equals(op)) {
                tokens.remove(0);
                f = new Object[] { op, f, parse(level + 1) };
            }
            return f;
        }
        String s = next();
        if (s.equals("not") || s.equals("deadlock")) return new Object[] { s, s.equals("not") ? parse(2) : null };
        if (s.equals("(")) {
            Object f = parse(0);
            if (!next().equals(")")) throw new Exception("Missing ) in query.");
            return f;
        }
        int dot = s.indexOf('.');
        if (dot < 0) throw new Exception("Unexpected " + s + " in query.");
        int i = index(names, s.substring(0, dot), "instance");
        return new int[] { i, index(locations[i], s.substring(dot + 1), "location") };
    }

    boolean eval(Object f, int[] state, boolean deadlock) {
        if (f instanceof int[]) return state[((int[])f)[0]] == ((int[])f)[1];
        Object[] g = (Object[])f;
        if (g[0].equals("not")) return !eval(g[1], state, deadlock);
        if (g[0].equals("deadlock")) return deadlock;
        if (g[0].equals("and")) return eval(g[1], state, deadlock) && eval(g[2], state, deadlock);
        return eval(g[1], state, deadlock) || eval(g[2], state, deadlock);
    }
}
