/*
 * Turns each layout XML file in a folder into the Java source of a binding class, written under
 * the output folder in the package's directory path. main parses each layout and gathers the root
 * and every descendant element that carries an android:id. It passes them to source, which builds
 * the class text. Both the field declaration and its cast come from type, and both the class name
 * and the field names come from camel, so a field's type and its cast always agree. Each run
 * rewrites every output file in full and reads nothing from earlier runs.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generates a view binding class for each layout, as Android's view binding does: class
 * FragmentMenu01Binding for fragment_menu01.xml in com.ELRATO.qwerty.databinding, with getRoot(),
 * inflate(LayoutInflater, ViewGroup, boolean), bind(View) and a field for each view with an id.
 * Usage: java ViewBindingGenerator.java <layout folder> <output folder>
 */
public class ViewBindingGenerator {
    static final String PACKAGE = "com.ELRATO.qwerty.databinding";

    public static void main(String[] args) throws Exception {
        File out = new File(args[1], PACKAGE.replace('.', '/'));
        out.mkdirs();
        for (File layout : new File(args[0]).listFiles((dir, name) -> name.endsWith(".xml"))) {
            String name = layout.getName().replace(".xml", "");
            String className = camel(name, true) + "Binding";
            // The factory is not namespace-aware by default, so "android:id" below matches the
            // attribute's qualified name literally rather than by namespace.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout).getDocumentElement();
            List<Element> views = new ArrayList<>();
            // The root is checked on its own because getElementsByTagName("*") lists only
            // descendants, never the element it is called on. Adding the root first makes its
            // field come first.
            if (!root.getAttribute("android:id").isEmpty()) views.add(root);
            // The list is in document order, with a parent before its children, so the fields
            // follow the layout from top to bottom.
            NodeList all = root.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element view = (Element) all.item(i);
                if (!view.getAttribute("android:id").isEmpty()) views.add(view);
            }
            Files.writeString(new File(out, className + ".java").toPath(), source(name, className, type(root), views));
        }
    }

    static String source(String layout, String className, String rootType, List<Element> views) {
        StringBuilder fields = new StringBuilder(), lookups = new StringBuilder(), assignments = new StringBuilder();
        for (Element view : views) {
            // For "@+id/play_button" the field becomes playButton, while the R.id reference keeps
            // play_button, because R field names match the XML id as written.
            String id = view.getAttribute("android:id").replace("@+id/", "");
            fields.append("    public final ").append(type(view)).append(' ').append(camel(id, false)).append(";\n");
            assignments.append("        this.").append(camel(id, false)).append(" = (").append(type(view))
                    .append(") rootView.findViewById(R.id.").append(id).append(");\n");
        }
        // inflate always passes false to the inflater and then adds the view to the parent itself.
        // With true, the inflater would return the parent, and bind would receive the parent
        // instead of the layout's root, which the constructor casts to rootType.
        return "package " + PACKAGE + ";\n\n"
                + "import com.ELRATO.R;\n\n"
                + "/** Generated from res/layout/" + layout + ".xml by src/build/ViewBindingGenerator.java. */\n"
                + "public final class " + className + " {\n"
                + "    private final " + rootType + " rootView;\n"
                + fields
                + "\n    private " + className + "(android.view.View rootView) {\n"
                + "        this.rootView = (" + rootType + ") rootView;\n"
                + assignments
                + "    }\n\n"
                + "    public " + rootType + " getRoot() {\n        return rootView;\n    }\n\n"
                + "    public static " + className + " inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n"
                + "        android.view.View root = inflater.inflate(R.layout." + layout + ", parent, false);\n"
                + "        if (attachToParent) parent.addView(root);\n"
                + "        return bind(root);\n    }\n\n"
                + "    public static " + className + " bind(android.view.View rootView) {\n"
                + "        return new " + className + "(rootView);\n    }\n"
                + "}\n";
    }

    /**
     * A tag with a dot is already fully qualified and is kept as it is. WebView and View live
     * outside android.widget, and every other plain tag is placed there, so TextView becomes
     * android.widget.TextView.
     */
    static String type(Element view) {
        String tag = view.getTagName();
        if (tag.contains(".")) return tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        if (tag.equals("View")) return "android.view.View";
        return "android.widget." + tag;
    }

    /**
     * camel("fragment_menu01", true) gives "FragmentMenu01", and camel("web_view", false) gives
     * "webView". An underscore is dropped and capitalises the next character, so "a__b" gives "aB"
     * and "_x" gives "X" even when upperFirst is false. Only the first character can be
     * lowercased; all other characters keep their case.
     */
    static String camel(String name, boolean upperFirst) {
        StringBuilder result = new StringBuilder();
        boolean upper = upperFirst;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                result.append(upper ? Character.toUpperCase(c) : result.length() == 0 ? Character.toLowerCase(c) : c);
                upper = false;
            }
        }
        return result.toString();
    }
}
