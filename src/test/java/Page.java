import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * A page for the tests: writes a scene (and any images) to a folder of its own, builds the
 * <applet> tag with the given parameters and hosts it in the stand-in browser, recording the status
 * lines and links the applet hands to its host.
 */
class Page
{
    final File dir;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String documentBase;
    String credits = "3D scene applet";
    final List<String> status = Collections.synchronizedList(new ArrayList<String>());
    final List<String> links = Collections.synchronizedList(new ArrayList<String>());
    AppletHost host;
    anfy3d applet;

    Page(byte[] scene) throws Exception
    {
        dir = Files.createTempDirectory("page").toFile();
        SceneWriter.write(new File(dir, "scene.a3d"), scene);
        param("scene", "scene.a3d").param("sync", "300");
    }

    Page(SceneWriter scene) throws Exception
    {
        this(scene.bytes());
    }

    Page param(String name, String value)
    {
        params.put(name, value);
        return this;
    }

    /** Serves the page from another host; the scene still comes from the local folder. */
    Page from(String url)
    {
        documentBase = url;
        return this;
    }

    /** Builds the host without starting the applet. */
    Page host() throws Exception
    {
        String html = "<applet code=\"anfy3d.class\" width=\"160\" height=\"120\" codebase=\"" + dir.toURI() + "\">\n";
        if(credits != null)
            param("credits", credits);
        for(Map.Entry<String, String> param : params.entrySet())
            html += "<param name=\"" + param.getKey() + "\" value=\"" + param.getValue() + "\">\n";
        html += "</applet>";
        URL base = documentBase != null ? new URL(documentBase) : new File(dir, "index.html").toURI().toURL();
        host = new AppletHost(html, base) {
            public void showStatus(String text)
            {
                synchronized(status)
                {
                    if(status.isEmpty() || !status.get(status.size() - 1).equals(text))
                        status.add(text);
                }
            }

            public void showDocument(URL url, String target)
            {
                links.add(url + " " + target);
            }
        };
        applet = (anfy3d)host.applet;
        return this;
    }

    /** Starts the applet and waits for its first frame. */
    Page open() throws Exception
    {
        host();
        host.open();
        frames(1);
        return this;
    }

    /** Waits until the applet has drawn count more frames. */
    Page frames(int count) throws InterruptedException
    {
        int target = applet.frameCount + count;
        for(long end = System.currentTimeMillis() + 20000; applet.frameCount < target; Thread.sleep(2))
            if(System.currentTimeMillis() > end)
                throw new AssertionError("no frame drawn");
        return this;
    }

    /** The next frame, copied while the applet waits after it (for the sync time, 300 ms unless set). */
    int[] frame() throws InterruptedException
    {
        frames(1);
        Thread.sleep(40);
        return applet.framePixels.clone();
    }

    int pixel(int x, int y) throws InterruptedException
    {
        return frame()[y * 160 + x] & 0xffffff;
    }

    /** Writes a PNG of width x height pixels, row by row, into the page's folder. */
    Page image(String name, int width, int height, int... rgb) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, rgb, 0, width);
        ImageIO.write(image, "png", new File(dir, name));
        return this;
    }

    /** The colour the screen shows at a point of the applet. */
    int screen(int x, int y) throws Exception
    {
        Point origin = applet.getLocationOnScreen();
        return new Robot().getPixelColor(origin.x + x, origin.y + y).getRGB() & 0xffffff;
    }

    void mouse(int id, int x, int y)
    {
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Stops the applet and waits until its thread has finished its frame and ended. */
    void stop() throws InterruptedException
    {
        Thread thread = applet.animThread;
        applet.stop();
        if(thread != null)
            thread.join();
    }

    void close() throws InterruptedException
    {
        stop();
        host.close();
    }
}
