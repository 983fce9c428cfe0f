/*
 * Drives the applet end to end through Page. Each test writes a scene with SceneWriter, opens it
 * with parameters, waits for frames, then reads the applet's package fields directly (or private
 * ones through field()), or samples the 160 by 120 frame and the real screen. The page field holds
 * whatever open() last opened, so the @After method can close it even when an assertion fails
 * midway. Tests that open several pages close each one before opening the next. Pixel checks mask
 * to the low 24 bits, because frame values carry an alpha byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntBinaryOperator;
import org.junit.After;
import org.junit.Test;

/** One test a job of the applet, each hosting it in the stand-in browser with a scene it writes. */
public class AppletTest
{
    /**
     * The node index node() hands the square in scene(), after target 0, camera 1 and light 2;
     * tracks and hoverIndex are looked up by it.
     */
    static final int SQUARE = 3;
    /**
     * The link the square carries; a click on it must reach showDocument as this URL followed by
     * the target.
     */
    static final String LINK = "http://localhost/square.html";
    /**
     * Set by open() and disposed after each test by close().
     */
    private Page page;

    /** Target 0, camera 1 ten units in front of it, light 2, and at the target a square of side 2 (50 pixels). */
    static SceneWriter scene(int color)
    {
        SceneWriter scene = new SceneWriter();
        // Opacity 255 and no texture name give a plain opaque colour; the additive test passes 0
        // instead to get a square that adds its colour.
        int material = scene.material(color, 255, "");
        // The camera sits at y = -10 and the target at the origin, so the view looks along +y at
        // the square.
        scene.camera(scene.target(0, 0, 0), 0, -10, 0);
        scene.omni(1, 0, 30, -3, -8, 3);
        // Passes LINK and the label "Square" so that picking has something to show and open; the
        // square is placed at the origin.
        scene.node(LINK, "Square", 0, material, SceneWriter.TRIM, SceneWriter.square(1, false), 0, 0, 0);
        return scene;
    }

    Page open(Page opened) throws Exception
    {
        // Stored before opening, so a timeout while waiting for the first frame still leaves the
        // page for close() to stop.
        page = opened;
        return page.open();
    }

    @After
    public void close() throws InterruptedException
    {
        // Stops and closes only a host that is still displayable.
        if(page != null && page.host.isDisplayable())
            page.close();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception
    {
        // The lookup always uses anfy3d's own declared fields, whatever object is passed, so the
        // name must be a field of that class.
        Field field = anfy3d.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T)field.get(object);
    }

    static boolean near(int expected, int actual, int tolerance)
    {
        // Compares blue, green and red separately and ignores the top byte; for example 0x7fbf3f
        // against 0x80c040 differs by 1 per byte, which passes a tolerance of 2.
        for(int shift = 0; shift < 24; shift += 8)
            if(Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > tolerance)
                return false;
        return true;
    }

    @Test
    public void startShowsTheSceneOnlyWithTheCreditsText() throws Exception
    {
        open(new Page(scene(0xc08040)));
        assertNull(field(page.applet, "loadingMessage"));
        // With the credits text in place the scene loads: the square covers the centre, and the
        // corner stays black.
        assertNotEquals(0, page.pixel(80, 60));
        assertEquals(0, page.pixel(10, 10));
        page.close();

        String[] messages = new String[2];
        for(int i = 0; i < 2; i++)
        {
            // Two pages whose credits are missing or different never draw a frame; their first
            // status lines are kept to compare.
            Page stuck = new Page(scene(0xc08040));
            stuck.credits = i == 0 ? null : "other text";
            stuck.host();
            // host.open runs on its own thread because, in this case, it is still running half a
            // second later.
            Thread thread = new Thread(stuck.host::open);
            thread.start();
            Thread.sleep(500);
            assertTrue(thread.isAlive());
            assertNull(stuck.applet.framePixels);
            messages[i] = stuck.status.get(0);
            // Ends the stuck thread, which does not finish by itself.
            thread.stop();
            stuck.host.dispose();
        }
        assertNotEquals(messages[0], messages[1]);

        // Bytes that are not a scene: loading must move on to a different, non-null message and
        // leave loaded false.
        page = new Page("this file is not a scene at all".getBytes()).host();
        page.host.open();
        String loading = field(page.applet, "loadingMessage");
        // Polls every 10 ms for up to 5 s, until the message differs from the first one read.
        for(long end = System.currentTimeMillis() + 5000; loading.equals(field(page.applet, "loadingMessage")) && System.currentTimeMillis() < end;)
            Thread.sleep(10);
        assertNotNull(field(page.applet, "loadingMessage"));
        assertNotEquals(loading, field(page.applet, "loadingMessage"));
        assertFalse(page.applet.loaded);
    }

    @Test
    public void closingLetsTheThreadEndByItself() throws Exception
    {
        // A sync of 1 keeps the thread busy, so closing catches it in the middle of its work.
        open(new Page(scene(0xc08040)).param("sync", "1"));
        Thread thread = page.applet.animThread;
        List<Throwable> caught = new ArrayList<Throwable>();
        // Collects anything the animation thread throws, so an exception during shutdown fails the
        // test instead of only printing.
        thread.setUncaughtExceptionHandler((t, e) -> caught.add(e));
        page.frames(3);
        // Closes only the host, without stop(), so the thread must notice the close and return on
        // its own within the join below.
        page.host.close();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(List.of(), caught);
    }

    @Test
    public void loadsEveryKindOfNodeAndTheSameSceneFromGzip() throws Exception
    {
        // One node of each kind: a camera with its target, an omni light, a textured mesh with a
        // child, and two refs of the mesh.
        SceneWriter scene = new SceneWriter();
        int plain = scene.material(0x336699, 255, "");
        int textured = scene.material(0x808080, 255, "small.png");
        int target = scene.target(0, 0, 0);
        int camera = scene.camera(target, 0, -10, 0);
        int light = scene.omni(1, 0, 30, -3, -8, 3);
        int mesh = scene.node("", "", 0, textured, SceneWriter.TRIM, SceneWriter.square(1, true), 0, 0, 0);
        int child = scene.node("", "", 0, plain, SceneWriter.TRIM, SceneWriter.square(0.5F, false), 2, 0, 0);
        scene.parent(child, mesh);
        int copy = scene.ref(SceneWriter.REF0, mesh);
        int instance = scene.ref(SceneWriter.REF1, mesh);
        // A 2 by 2 PNG with red, green, blue and white texels, row by row.
        open(new Page(scene).image("small.png", 2, 2, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff));
        anfy3d applet = page.applet;
        assertEquals(1, applet.cameraCount);
        assertEquals(camera, applet.cameraList[0]);
        assertEquals(SceneWriter.CAMT, applet.nodeTypes[target]);
        assertEquals(1, applet.lightCount);
        assertEquals(light, applet.lightList[0]);
        assertEquals(mesh, applet.parents[child]);
        // the mesh, its child, both instances, and the copy of the child under the REF1 instance
        assertEquals(5, applet.meshCount);
        assertEquals(SceneWriter.TRIM, applet.nodeTypes[copy]);
        assertSame(applet.vertexPositions[mesh], applet.vertexPositions[copy]);
        // The REF1 instance gains a copy of the mesh's child, appended as the last node; it shares
        // the child's vertex array.
        assertEquals(instance, applet.parents[applet.nodeCount - 1]);
        assertSame(applet.vertexPositions[child], applet.vertexPositions[applet.nodeCount - 1]);
        assertNull(applet.materialTextures[plain]);
        assertEquals(0x336699, applet.materialColors[plain]);
        // The 2 by 2 image is stretched to 256 per side with a row stride of 256. Index 255 is the
        // end of the first row (top right, green), and 255 << 8 = 65280 is the start of the last
        // row (bottom left, blue).
        int[] texels = applet.materialTextures[textured];
        assertEquals(0xff0000, texels[0] & 0xffffff);
        assertEquals(0x00ff00, texels[255] & 0xffffff);
        assertEquals(0x0000ff, texels[255 << 8] & 0xffffff);
        // Kept to check that the gzip copy of the same scene draws the identical frame.
        int[] frame = page.frame();
        page.close();

        open(new Page(SceneWriter.gzip(scene.bytes())).image("small.png", 2, 2, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff));
        assertEquals(applet.nodeCount, page.applet.nodeCount);
        assertArrayEquals(applet.vertexPositions[child], page.applet.vertexPositions[child], 0);
        assertArrayEquals(frame, page.frame());
    }

    @Test
    public void playsKeysLoopModesSpeedAndVisibility() throws Exception
    {
        SceneWriter scene = scene(0xc08040);
        scene.end = 2000;
        SceneWriter.Track track = scene.tracks.get(SQUARE);
        // At time 1000 the square has moved to x = 2, turned 90 degrees about z (quaternion 0, 0,
        // 0.7071, 0.7071) and scaled by 3.
        track.key(track.position, 1000, 2, 0, 0).key(track.rotation, 1000, 0, 0, 0.7071F, 0.7071F).key(track.scale, 1000, 3, 3, 3);
        open(new Page(scene).param("speed", "7").param("sync", "20"));
        // Waits for the thread to end, so currentTime no longer changes while it is checked.
        page.stop();
        assertTrue(page.applet.currentTime > 0);
        // From 0, time advances in steps that keep it a multiple of the speed 7.
        assertEquals(0, page.applet.currentTime % 7);
        // Evaluates the tracks at 500, halfway to the keys. Entry 9 of the matrix is the x
        // translation: 0 to 2 gives 1. Entries 0 and 1 carry the scale 2 times cos 45 and sin 45
        // degrees, about 1.414 each.
        page.applet.updateFrame(500);
        float[] matrix = page.applet.localTransforms[SQUARE];
        // halfway: moved by 1, scaled by 2 and turned by 45 degrees, which a plain blend of the keys would not give
        assertEquals(1, matrix[9], 1e-4);
        assertEquals(2 * 0.7071, matrix[0], 1e-3);
        assertEquals(2 * 0.7071, Math.abs(matrix[1]), 1e-3);
        page.close();

        scene = scene(0xc08040);
        scene.end = 1600;
        for(String mode : new String[] {"loop", "once", "pingpong"})
        {
            open(new Page(scene).param("loop", mode).param("sync", "1"));
            Set<Integer> directions = new HashSet<Integer>();
            boolean wrapped = false;
            // Samples 200 times, 5 ms apart; a drop in time while direction is 1 counts as a wrap
            // back to the start.
            for(int previous = 0, i = 0; i < 200; i++, Thread.sleep(5))
            {
                int time = page.applet.currentTime;
                wrapped |= time < previous && page.applet.direction == 1;
                previous = time;
                directions.add(page.applet.direction);
            }
            // Each property must hold for exactly its own mode and fail for the other two; the
            // message names the mode that broke.
            assertEquals(mode, mode.equals("loop"), wrapped && !directions.contains(-1));
            // Once mode must reach direction 0 and hold time at 1598 with the end at 1600.
            assertEquals(mode, mode.equals("once"), directions.contains(0) && page.applet.currentTime == 1598);
            assertEquals(mode, mode.equals("pingpong"), directions.contains(-1) && wrapped);
            page.close();
        }

        // a visibility curve that turns the square off once it has been shown
        scene.tracks.get(SQUARE).curves.add(List.of(new float[] {0, 1}, new float[] {800, 0}));
        open(new Page(scene).param("loop", "once").param("sync", "100"));
        // Plays once until direction turns 0, then expects the square gone at the centre.
        while(page.applet.direction != 0)
            page.frames(1);
        assertEquals(0, page.pixel(80, 60));
    }

    @Test
    public void rendersLightShadingFogClipAdditiveAndBackground() throws Exception
    {
        Set<Integer> shades = new HashSet<Integer>();
        for(String shading : new String[] {"full", "smooth", "flat", "none"})
        {
            open(new Page(scene(0xc0c0c0)).param("shading", shading));
            shades.add(page.pixel(70, 50));
            page.close();
        }
        // Each of the four shading modes gives its own non-black shade at the same point.
        assertEquals(4, shades.size());
        assertFalse(shades.contains(0));

        open(new Page(scene(0xc0c0c0)));
        int lit = page.pixel(80, 60);
        page.close();
        open(new Page(scene(0xc0c0c0)).param("fog", "").param("fogstart", "2").param("fogend", "20"));
        int fogged = page.pixel(80, 60);
        // Fog from 2 to 20 at distance 10 dims the blue byte but does not reach black.
        assertTrue((fogged & 0xff) < (lit & 0xff) && fogged != 0);
        page.close();
        // flat and fogged, a face facing the camera (the square's lower right half) is one shade all over
        open(new Page(scene(0xc0c0c0)).param("shading", "flat").param("fog", "").param("fogstart", "2").param("fogend", "20"));
        int[] flat = page.frame();
        // Offsets are y * 160 + x: points (100, 45), (100, 80) and (65, 80) must match (90, 70).
        for(int point : new int[] {45 * 160 + 100, 80 * 160 + 100, 80 * 160 + 65})
            assertEquals(flat[70 * 160 + 90], flat[point]);
        page.close();
        // A far clip of 8 is nearer than the square at 10, so nothing is drawn.
        open(new Page(scene(0xc0c0c0)).param("farclip", "8"));
        assertEquals(0, page.pixel(80, 60));
        page.close();

        // an additive square in front of the opaque one adds its colour to it
        SceneWriter scene = scene(0x806040);
        int glass = scene.material(0x404040, 0, "");
        // A half-size square at y = -1 lies between the camera and the opaque square, covering the
        // centre but not x = 60.
        scene.node("", "", 0, glass, SceneWriter.TRIM, SceneWriter.square(0.5F, false), 0, -1, 0);
        open(new Page(scene).param("shading", "none"));
        int[] frame = page.frame();
        // The covered pixel should be the uncovered one plus about 0x3f3f3f per byte; for example
        // 0x806040 would expect about 0xbf9f7f.
        assertTrue(near(frame[60 * 160 + 60] + 0x3f3f3f, frame[60 * 160 + 80], 3));
        page.close();

        open(new Page(scene(0xc08040)).param("background", "hex123456"));
        assertEquals(0x123456, page.pixel(5, 5));
        page.close();
        // A 2 by 1 background image is stretched across the width: red on the left and blue on the
        // right.
        open(new Page(scene(0xc08040)).image("back.png", 2, 1, 0xff0000, 0x0000ff).param("background", "back.png"));
        frame = page.frame();
        assertEquals(0xff0000, frame[5] & 0xffffff);
        assertEquals(0x0000ff, frame[150] & 0xffffff);
    }

    @Test
    public void postEffectsWorkOnTheFrameAsTheirMethodsSay() throws Exception
    {
        Object[][] effects = {
            {"soften", 0}, {"blur", 0}, {"smooth", 0}, {"motionblur", 0}, {"glow", 0}, {"addback", 0x303030}, {"mixback", 0x303030}};
        for(Object[] effect : effects)
        {
            Page opened = new Page(scene(0xc08040)).param("effect", (String)effect[0]).param("shading", "none");
            if((int)effect[1] != 0)
                opened.param("background", "hex303030");
            open(opened);
            int[] previous = page.frame();
            int[] frame = page.frame();
            // Read after the frame is copied, while the applet still waits out its 300 ms sync, so
            // this still holds the drawn image the effect was applied to.
            int[] drawn = page.applet.renderPixels;
            for(int x = 1; x < 159; x++)
            {
                int p = 60 * 160 + x;
                int[] around = {drawn[p - 1], drawn[p + 1], drawn[p - 160], drawn[p + 160]};
                int[] corners = {drawn[p - 161], drawn[p - 159], drawn[p + 159], drawn[p + 161]};
                int expected = 0;
                for(int shift = 0; shift < 24; shift += 8)
                {
                    int s = shift;
                    IntBinaryOperator sum = (total, pixel) -> total + (pixel >> s & 0xff);
                    int centre = drawn[p] >> s & 0xff, four = java.util.Arrays.stream(around).reduce(0, sum);
                    int value;
                    switch((String)effect[0])
                    {
                    // Per channel: soften is half the centre plus an eighth of the four
                    // neighbours, so a centre and neighbours of 0x80 give 64 + 64 = 128.
                    case "soften": value = centre / 2 + four / 8; break;
                    case "blur": value = four / 4; break;
                    case "smooth": value = (four + java.util.Arrays.stream(corners).reduce(0, sum)) / 8; break;
                    // Motion blur and glow use the previous shown frame; glow adds half of it to
                    // the centre and caps the result at 255.
                    case "motionblur": value = ((previous[p] >> s & 0xff) + centre) / 2; break;
                    case "glow": value = Math.min(255, (previous[p] >> s & 0xff) / 2 + centre); break;
                    case "addback": value = Math.min(255, centre + 0x30); break;
                    default: value = (centre + 0x30) / 2;
                    }
                    expected |= value << s;
                }
                // A tolerance of 4 allows for rounding in the applet's integer arithmetic.
                assertTrue(effect[0] + " at " + x, near(expected, frame[p], 4));
            }
            page.close();
        }
    }

    /** Presses the button at the centre, drags to x, y for three frames and lets go. */
    void drag(int x, int y) throws InterruptedException
    {
        page.mouse(MouseEvent.MOUSE_PRESSED, 80, 60);
        page.mouse(MouseEvent.MOUSE_DRAGGED, x, y);
        // Holds the drag for three frames so the turn is applied before the button is released.
        page.frames(3);
        page.mouse(MouseEvent.MOUSE_RELEASED, x, y);
        page.frames(1);
    }

    @Test
    public void mouseAndButtonsTurnTheView() throws Exception
    {
        open(new Page(scene(0xc08040)).param("rotate", "mouse").param("sync", "20"));
        drag(90, 60);
        float[] turned = page.applet.viewMatrix.clone();
        assertTrue(turned[1] > 0.01);
        // Three more frames after release must leave the view exactly as it was, so the turn does
        // not keep running.
        page.frames(3);
        assertArrayEquals(turned, page.applet.viewMatrix, 0);
        page.close();

        // orbiting keeps the camera's target where it was while the view turns around it
        open(new Page(scene(0xc08040)).param("rotate", "orbit").param("sync", "20"));
        drag(90, 70);
        assertTrue(Math.abs(page.applet.viewMatrix[1]) > 0.01);
        float[] target = page.applet.nodeMatrices[0];
        // Entries 9 to 11 of the target's matrix are its translation; it must stay ten units
        // straight ahead.
        assertArrayEquals(new float[] {0, 10, 0}, new float[] {target[9], target[10], target[11]}, 1e-3F);
        page.close();

        // each button nudges one part of the view: turn, tilt or move, one way or the other
        int[][] buttons = {{0, 1, -1}, {1, 5, -1}, {2, 10, -1}, {4, 10, 1}, {5, 5, 1}, {6, 1, 1}};
        for(String bar : new String[] {"buttonstop", "buttonsbottom"})
        {
            open(new Page(scene(0xc08040)).param("rotate", bar).param("sync", "20"));
            // The bar is at the top (y = 8) or the bottom (y = 111) of the 120-pixel applet.
            int y = bar.equals("buttonstop") ? 8 : 111;
            for(int[] button : buttons)
            {
                // Buttons are 22 pixels wide. Position 3 gives 22 * 3 + 11 + 3 = 80, the middle
                // button, which is why it is not in the table.
                int x = 22 * button[0] + 11 + 3;
                // Moves onto the button and waits two frames before pressing.
                page.mouse(MouseEvent.MOUSE_MOVED, x, y);
                page.frames(2);
                float before = page.applet.viewMatrix[button[1]];
                page.mouse(MouseEvent.MOUSE_PRESSED, x, y);
                page.frames(3);
                page.mouse(MouseEvent.MOUSE_RELEASED, x, y);
                page.frames(1);
                assertEquals(bar + " " + button[0], button[2], Math.signum(page.applet.viewMatrix[button[1]] - before), 0);
            }
            // the middle button switches the arrows to orbiting the target, and back
            if(bar.equals("buttonstop"))
                for(int mode : new int[] {2, 1})
                {
                    page.mouse(MouseEvent.MOUSE_MOVED, 80, y);
                    page.frames(2);
                    page.mouse(MouseEvent.MOUSE_PRESSED, 80, y);
                    page.mouse(MouseEvent.MOUSE_RELEASED, 80, y);
                    // The first press sets rotateMode to 2 and the second sets it back to 1.
                    assertEquals(mode, page.applet.rotateMode);
                }
            page.close();
        }
    }

    @Test
    public void pickingShowsTheLabelAndOpensTheLink() throws Exception
    {
        open(new Page(scene(0xc08040)).param("pick", "labels").param("labelcolor", "ff00ff").param("target", "_blank").param("sync", "50"));
        page.mouse(MouseEvent.MOUSE_ENTERED, 60, 60);
        page.mouse(MouseEvent.MOUSE_MOVED, 60, 60);
        page.frames(3);
        assertEquals(SQUARE, page.applet.hoverIndex);
        boolean labelShown = false;
        for(int x = 60; x < 100; x++)
            labelShown |= page.screen(x, 56) == 0xff00ff || page.screen(x, 57) == 0xff00ff;
        assertTrue(labelShown);
        page.mouse(MouseEvent.MOUSE_PRESSED, 60, 60);
        assertEquals(List.of(LINK + " _blank"), page.links);
        page.mouse(MouseEvent.MOUSE_RELEASED, 60, 60);
        page.mouse(MouseEvent.MOUSE_MOVED, 10, 10);
        page.frames(3);
        assertEquals(-1, page.applet.hoverIndex);
        page.close();

        // with a colour background, empty space is no object, though node 0 is a labelled, linked mesh
        SceneWriter scene = new SceneWriter();
        // The labelled, linked mesh is node 0 here, so a miss reported as index 0 would show its
        // label or open its link.
        scene.node(LINK, "Square", 0, scene.material(0xc08040, 255, ""), SceneWriter.TRIM, SceneWriter.square(1, false), 0, 0, 0);
        scene.camera(scene.target(0, 0, 0), 0, -10, 0);
        open(new Page(scene).param("pick", "labels").param("background", "hex303030").param("sync", "50"));
        page.mouse(MouseEvent.MOUSE_ENTERED, 10, 10);
        page.mouse(MouseEvent.MOUSE_MOVED, 10, 10);
        page.frames(3);
        assertEquals(-1, page.applet.hoverIndex);
        page.mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
        assertTrue(page.links.isEmpty());
        page.close();

        // With a link parameter, a click on empty space opens it with target _self.
        open(new Page(scene(0xc08040)).param("link", "http://localhost/page.html").param("sync", "50"));
        page.mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
        assertEquals(List.of("http://localhost/page.html _self"), page.links);
    }

    @Test
    public void onlyALocalPageIsRegistered() throws Exception
    {
        open(new Page(scene(0xc08040)).param("pick", "yes").param("sync", "50"));
        // A page from a local file needs no loader.
        assertNull(page.applet.loader);
        page.close();
        for(String key : new String[] {null, "www.example.invalid12345678"})
        {
            // Served from another host, either with no regcode or with one that does not register
            // that host.
            Page other = new Page(scene(0xc08040)).from("http://www.example.invalid/index.html").param("pick", "yes").param("sync", "50");
            if(key != null)
                other.param("regcode", key);
            open(other);
            assertFalse(page.applet.loader.isShowing());
            page.mouse(MouseEvent.MOUSE_ENTERED, 80, 60);
            page.mouse(MouseEvent.MOUSE_MOVED, 80, 60);
            page.frames(3);
            // Two clicks on the linked square open the loader window instead of the link.
            for(int click = 0; click < 2; click++)
            {
                page.mouse(MouseEvent.MOUSE_PRESSED, 80, 60);
                page.mouse(MouseEvent.MOUSE_RELEASED, 80, 60);
            }
            assertTrue(page.applet.loader.isShowing());
            assertTrue(page.links.isEmpty());
            // The applet opened this window itself, so it is disposed here before the page is
            // closed.
            page.applet.loader.dispose();
            page.close();
        }
    }

    @Test
    public void statusParameterReachesTheStatusLine() throws Exception
    {
        open(new Page(scene(0xc08040)).param("status", "Welcome to the scene"));
        assertTrue(page.status.contains("Welcome to the scene"));
    }

    @Test
    public void oldVmFramesReachTheScreenThroughTheProducer() throws Exception
    {
        String version = System.getProperty("java.version");
        // During open, the applet reads this version and uses the anfy producer instead of a
        // memory image source; the value is restored in finally so later tests see the real
        // version.
        System.setProperty("java.version", "1.0.2");
        try
        {
            open(new Page(scene(0xc08040)).param("shading", "none"));
        }
        finally
        {
            System.setProperty("java.version", version);
        }
        assertNotNull(page.applet.frameSource);
        assertNull(page.applet.pixelSource);
        int drawn = page.pixel(80, 60);
        assertNotEquals(0, drawn);
        // What the producer delivered must match the pixel actually shown on the screen.
        assertEquals(drawn, page.screen(80, 60));
    }
}
