/*
 * Stand-in for the browser that hosts the applet; it is not a browser. Given an HTML page, a file
 * or an http:// address, it reads the <applet code width height codebase> tag and its <param name
 * value> tags, puts the applet in a window of that size, serves AppletStub (parameters, code base,
 * document base = the page's address) and AppletContext (showStatus prints "status: TEXT" each
 * time the text changes, showDocument prints "showDocument: URL TARGET", getImage loads the
 * file), calls init and start, and on closing stop and destroy.
 *
 * Start: java AppletHost PAGE.html, or java AppletHost http://HOST:PORT/PAGE.html
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletStub, AppletContext
{
    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final Applet applet;
    private final URL documentBase;
    private URL codeBase;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private String status;

    public AppletHost(String html, URL documentBase) throws Exception
    {
        super("AppletHost");
        this.documentBase = documentBase;
        codeBase = new URL(documentBase, ".");
        Map<String, String> tag = null;
        Matcher matcher = TAG.matcher(html);
        while(matcher.find())
        {
            Map<String, String> attributes = attributes(matcher.group(2));
            if(matcher.group(1).equalsIgnoreCase("applet"))
                tag = attributes;
            else if(tag != null && attributes.containsKey("name"))
                parameters.put(attributes.get("name").toLowerCase(), attributes.get("value"));
        }
        if(tag == null)
            throw new IllegalArgumentException("no <applet> tag in the page");
        if(tag.containsKey("codebase"))
            codeBase = new URL(documentBase, tag.get("codebase").endsWith("/") ? tag.get("codebase") : tag.get("codebase") + "/");
        String code = tag.get("code").replaceAll("\\.class$", "");
        applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height"))));
        add(applet);
        setResizable(false);
        pack();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                close();
                System.exit(0);
            }
        });
    }

    private static Map<String, String> attributes(String text)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while(matcher.find())
        {
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            attributes.put(matcher.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    /** Shows the window, then calls the applet's init and start, as a browser does. */
    public void open()
    {
        setVisible(true);
        applet.init();
        applet.start();
    }

    public void close()
    {
        applet.stop();
        applet.destroy();
        dispose();
    }

    // AppletStub

    public boolean isActive()
    {
        return isShowing();
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    public URL getCodeBase()
    {
        return codeBase;
    }

    public String getParameter(String name)
    {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
        applet.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name)
    {
        return name.equals(parameters.get("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " " + target);
    }

    public synchronized void showStatus(String text)
    {
        if(!text.equals(status))
            System.out.println("status: " + text);
        status = text;
    }

    public void setStream(String key, InputStream stream)
    {
        streams.put(key, stream);
    }

    public InputStream getStream(String key)
    {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys()
    {
        return streams.keySet().iterator();
    }

    public static void main(String[] args) throws Exception
    {
        URL page = args[0].matches("(?i)https?://.*") ? new URL(args[0]) : new File(args[0]).getAbsoluteFile().toURI().toURL();
        try(InputStream in = page.openStream())
        {
            new AppletHost(new String(in.readAllBytes(), "ISO-8859-1"), page).open();
        }
    }
}
