package com.galmemex.schnopsn.desktop;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.galmemex.schnopsn.Game;
import com.galmemex.schnopsn.actors.ui.LazyTable;
import com.galmemex.schnopsn.actors.ui.SchnopsnStage;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.SchnopsnDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Desktop-only driver that decorates the real LibGDX application for debug runs:
 * it periodically writes screenshots of the real library output, and it polls a small command
 * file and injects click/key/drag events straight into the application's input processor.
 *
 * Command file (in SchnopsnDebug.screenshotDir, one command per line, '#' starts a comment):
 * <ul>
 *   <li>click x y - tap at screenshot pixels</li>
 *   <li>hold x y seconds - press, keep pressed for the given time, then release</li>
 *   <li>hit x y - describe what a tap at that spot would hit (actor under the point, its name,
 *       coordinates, state and its ancestor chain)</li>
 *   <li>lists - report the mounted/total row counts of all visible LazyTables</li>
 *   <li>listfixture arg - show the list rendering fixture for the given argument</li>
 *   <li>key name - tap a key, eg "key ENTER"</li>
 *   <li>type text - type a string ("\n" in the text means enter)</li>
 *   <li>drag x1 y1 x2 y2 - a timed drag with several move events</li>
 *   <li>wait seconds - pause between steps</li>
 *   <li>shot name - take a named screenshot (written right after pending input)</li>
 * </ul>
 * Once a batch has run, its results are written to cmd.done.
 */
class DesktopDebugDriver implements ApplicationListener {

    private final Game game;
    private final File dir;

    private float sinceShot = 0f;
    private float sincePoll = 0f;
    private int shotNr = 0;

    /** One scheduled input step, waiting until the scripted clock reaches {@link #at}. */
    private static final class Step {
        final float at;
        final Runnable action;
        Step(float at, Runnable action) {
            this.at = at;
            this.action = action;
        }
    }

    private final List<Step> queue = new ArrayList<>();
    /** Virtual clock advanced by the frame delta; steps fire when it passes their time. */
    private float clock = 0f;
    /** Time at which the next scheduled step should start. New command batches append after the
     *  current queue end so back-to-back commands never collide. */
    private float queueEnd = 0f;

    /** True while the results of a command batch from the command file still have to be written. */
    private boolean doneToWrite = false;
    private final StringBuilder results = new StringBuilder();

    DesktopDebugDriver(final Game game) {
        this.game = game;
        dir = new File(SchnopsnDebug.screenshotDir);
        if (!dir.exists() && !dir.mkdirs()) {
            System.out.println("SCHNOPSN_DEBUG drive: cannot create " + dir);
        }
        // best effort: clear leftovers from a previous debug run
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                String n = f.getName();
                // Only files this driver creates are removed; other files in the directory are
                // left alone.
                if (n.endsWith(".png") || n.equals("cmd") || n.equals("cmd.done")) {
                    f.delete();
                }
            }
        }
        System.out.println("SCHNOPSN_DEBUG drive: screenshots every " + SchnopsnDebug.screenshotIntervalSec
                + " s, command file " + new File(dir, "cmd").getAbsolutePath());
    }

    @Override
    public void create() {
        game.create();
    }

    @Override
    public void resize(final int width, final int height) {
        game.resize(width, height);
    }

    @Override
    public void render() {
        game.render();

        // The frame delta is capped at 0.05 s, so a long stall (e.g. a 2 s hitch) advances the
        // scripted clock by only 0.05 s. Queued steps keep their spacing instead of all becoming
        // due at once.
        float delta = Math.min(Gdx.graphics.getDeltaTime(), 0.05f);
        clock += delta;
        sinceShot += delta;
        sincePoll += delta;

        if (sinceShot >= SchnopsnDebug.screenshotIntervalSec) {
            sinceShot = 0f;
            // Pre-increment makes the first periodic file shot_0001. The counter is padded to four
            // digits and simply widens beyond 9999.
            takeScreenshot(String.format("shot_%04d", ++shotNr), true);
        }

        // The command file is checked every 0.2 s of clamped time, not every frame.
        if (sincePoll >= 0.2f) {
            sincePoll = 0f;
            pollCommandFile();
        }
        // Steps run AFTER game.render so the input takes effect from the next frame on.
        runDueSteps();
    }

    @Override
    public void pause() {
        game.pause();
    }

    @Override
    public void resume() {
        game.resume();
    }

    @Override
    public void dispose() {
        game.dispose();
    }

    /** True if all of the shot's files were written. */
    private boolean takeScreenshot(final String name, final boolean alsoLatest) {
        Pixmap pixmap = null;
        try {
            int w = Gdx.graphics.getBackBufferWidth();
            int h = Gdx.graphics.getBackBufferHeight();
            // Rows are flipped because GL reads the buffer bottom-up while the PNG is written
            // top-down. The back buffer size can differ from the logical size on high-density
            // displays.
            byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, w, h, true);
            pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
            File target = new File(dir, name + ".png");
            PixmapIO.writePNG(Gdx.files.absolute(target.getAbsolutePath()), pixmap);
            if (alsoLatest) {
                // write via temp file and rename so a reader never sees a half-written file
                File latest = new File(dir, "latest.png");
                File tmp = new File(dir, "latest.tmp.png");
                PixmapIO.writePNG(Gdx.files.absolute(tmp.getAbsolutePath()), pixmap);
                // Renaming onto an existing file can fail on some platforms. The fallback deletes
                // and retries, which leaves a short gap where latest.png is absent.
                if (!tmp.renameTo(latest)) {
                    // fallback: replace directly
                    latest.delete();
                    tmp.renameTo(latest);
                }
            }
            return true;
        } catch (Exception ex) {
            System.out.println("SCHNOPSN_DEBUG drive: screenshot failed " + ex);
            return false;
        } finally {
            if (pixmap != null) pixmap.dispose();
        }
    }

    private void pollCommandFile() {
        File cmd = new File(dir, "cmd");
        if (!cmd.exists()) {
            // batch finished -> report results once, then the client sees cmd.done
            if (doneToWrite && queue.isEmpty()) {
                doneToWrite = false;
                writeDone();
            }
            return;
        }
        List<String> lines = new ArrayList<>();
        try {
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(cmd), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
            }
            r.close();
        } catch (Exception ex) {
            System.out.println("SCHNOPSN_DEBUG drive: cannot read cmd " + ex);
            return;
        }
        // delete first so a new batch written while this one runs is picked up afterwards
        if (!cmd.delete()) {
            System.out.println("SCHNOPSN_DEBUG drive: cannot delete cmd file");
        }
        // A stale cmd.done is removed so that its reappearance signals the end of this batch.
        new File(dir, "cmd.done").delete();
        // From here on, results collect this batch's lines. Steps of an earlier batch that are
        // still queued also append here.
        results.setLength(0);
        // After an idle period, queueEnd is moved up to the current clock. Otherwise a new batch
        // would be scheduled in the past and its steps would fire on consecutive frames without
        // their delays. Example: queueEnd 3.0, clock 10.0 puts the first press at 10.05.
        if (queueEnd < clock) {
            queueEnd = clock;
        }
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            enqueue(line);
        }
        // This is set even when every line was a comment or an error, so cmd.done is still written
        // for such a batch.
        doneToWrite = true;
    }

    private void writeDone() {
        try {
            Writer w = new OutputStreamWriter(
                    new FileOutputStream(new File(dir, "cmd.done")), StandardCharsets.UTF_8);
            w.write(results.toString());
            w.close();
        } catch (Exception ex) {
            System.out.println("SCHNOPSN_DEBUG drive: cannot write cmd.done " + ex);
        }
    }

    // ----- command steps: turns a command line into input actions on the clock -----

    private void schedule(final float delay, final Runnable r) {
        // Delays are cumulative: each step is timed relative to the step scheduled before it. For
        // a click, the press comes at queueEnd+0.05 and the release at queueEnd+0.13.
        queueEnd += delay;
        queue.add(new Step(queueEnd, r));
    }

    /** Runs at most one due step per frame. */
    private void runDueSteps() {
        // Only one step runs per frame. Steps spaced closer than a frame therefore slip to
        // successive frames, and a drag's eight moves always span at least eight frames.
        if (!queue.isEmpty() && queue.get(0).at <= clock) {
            Step s = queue.remove(0);
            try {
                s.action.run();
            } catch (Exception ex) {
                results.append("ERROR ").append(ex).append('\n');
                System.out.println("SCHNOPSN_DEBUG drive: step failed " + ex);
                ex.printStackTrace(System.out);
            }
        }
    }

    private void enqueue(final String line) {
        // The line is trimmed and non-empty, so p[0] is always the command word.
        String[] p = line.split("\\s+");
        String op = p[0].toLowerCase();
        try {
            // A command with too few arguments fails its check and is reported as an unknown
            // command.
            if (op.equals("click") && p.length >= 3) {
                final int x = toLogicalX(Integer.parseInt(p[1]));
                final int y = toLogicalY(Integer.parseInt(p[2]));
                schedule(0.05f, new Runnable() { @Override public void run() {
                    // The processor is looked up when the step runs, because the screen and its
                    // processor may have changed since the command was queued.
                    InputProcessor ip = Gdx.input.getInputProcessor();
                    if (ip != null) ip.touchDown(x, y, 0, 0);
                }});
                schedule(0.08f, new Runnable() { @Override public void run() {
                    InputProcessor ip = Gdx.input.getInputProcessor();
                    if (ip != null) ip.touchUp(x, y, 0, 0);
                    // "ok" is written only at release, so each completed command yields one line
                    // when its last step runs.
                    results.append("ok ").append(line).append('\n');
                }});
            } else if (op.equals("hold") && p.length >= 4) {
                // tap-and-hold: press down, keep the pressed state for the given seconds, then release
                final int x = toLogicalX(Integer.parseInt(p[1]));
                final int y = toLogicalY(Integer.parseInt(p[2]));
                final float sec = Float.parseFloat(p[3]);
                schedule(0.05f, new Runnable() { @Override public void run() {
                    InputProcessor ip = Gdx.input.getInputProcessor();
                    if (ip != null) ip.touchDown(x, y, 0, 0);
                }});
                // The hold time counts from the press; it is the delay before the release.
                schedule(sec, new Runnable() { @Override public void run() {
                    InputProcessor ip = Gdx.input.getInputProcessor();
                    if (ip != null) ip.touchUp(x, y, 0, 0);
                    results.append("ok ").append(line).append('\n');
                }});
            } else if (op.equals("drag") && p.length >= 5) {
                final int x1 = toLogicalX(Integer.parseInt(p[1]));
                final int y1 = toLogicalY(Integer.parseInt(p[2]));
                final int x2 = toLogicalX(Integer.parseInt(p[3]));
                final int y2 = toLogicalY(Integer.parseInt(p[4]));
                schedule(0.05f, new Runnable() { @Override public void run() {
                    InputProcessor ip = Gdx.input.getInputProcessor();
                    if (ip != null) ip.touchDown(x1, y1, 0, 0);
                }});
                final int steps = 8;
                for (int i = 1; i <= steps; i++) {
                    // This is integer linear interpolation, and i == steps lands exactly on the
                    // end point. Example: x1=100, x2=180 gives 110, 120, ..., 180. The whole drag
                    // takes 0.05+8*0.035+0.05 = 0.38 s.
                    final int xi = x1 + (x2 - x1) * i / steps;
                    final int yi = y1 + (y2 - y1) * i / steps;
                    schedule(0.035f, new Runnable() { @Override public void run() {
                        InputProcessor ip = Gdx.input.getInputProcessor();
                        if (ip != null) ip.touchDragged(xi, yi, 0);
                    }});
                }
                schedule(0.05f, new Runnable() { @Override public void run() {
                    InputProcessor ip = Gdx.input.getInputProcessor();
                    if (ip != null) ip.touchUp(x2, y2, 0, 0);
                    results.append("ok ").append(line).append('\n');
                }});
            } else if (op.equals("key") && p.length >= 2) {
                // A negative code means the name was not found: the error is recorded and nothing
                // is scheduled.
                int found = -1;
                // Key names are matched ignoring case ("ENTER" and "Enter" both name Keys.ENTER).
                for (int k = 0; k <= Input.Keys.MAX_KEYCODE && found < 0; k++) {
                    if (p[1].equalsIgnoreCase(Input.Keys.toString(k))) found = k;
                }
                final int code = found;
                if (code < 0) {
                    results.append("ERROR unknown key ").append(p[1]).append('\n');
                    return;
                }
                schedule(0.05f, new Runnable() { @Override public void run() {
                    InputProcessor ip = Gdx.input.getInputProcessor();
                    if (ip != null) ip.keyDown(code);
                }});
                schedule(0.05f, new Runnable() { @Override public void run() {
                    InputProcessor ip = Gdx.input.getInputProcessor();
                    if (ip != null) ip.keyUp(code);
                    results.append("ok ").append(line).append('\n');
                }});
            } else if (op.equals("type") && line.length() > 5) {
                // everything after the command word is text, including its whitespace; the
                // two-character sequence "\n" becomes a carriage return, typed as Enter
                String text = line.substring(5).replace("\\n", "\r");
                for (int i = 0; i < text.length(); i++) {
                    final char c = text.charAt(i);
                    schedule(0.03f, new Runnable() { @Override public void run() {
                        InputProcessor ip = Gdx.input.getInputProcessor();
                        if (ip != null) ip.keyTyped(c);
                    }});
                }
                schedule(0.02f, new Runnable() { @Override public void run() {
                    results.append("ok ").append(line).append('\n');
                }});
            } else if (op.equals("wait") && p.length >= 2) {
                schedule(Float.parseFloat(p[1]), new Runnable() { @Override public void run() {
                    results.append("ok ").append(line).append('\n');
                }});
            } else if (op.equals("shot")) {
                // Every character outside letters, digits, '_' and '-' becomes '_', so the file
                // stays inside dir. Example: "../x" becomes "___x".
                final String name = p.length >= 2 ? p[1].replaceAll("[^A-Za-z0-9_\\-]", "_") : "shot_manual";
                schedule(0.05f, new Runnable() { @Override public void run() {
                    // latest.png also receives the named shot.
                    if (!takeScreenshot(name, true)) {
                        results.append("ERROR screenshot failed: ").append(line).append('\n');
                        return;
                    }
                    results.append("ok ").append(line).append(" -> ")
                            .append(new File(dir, name + ".png").getAbsolutePath()).append('\n');
                }});
            } else if (op.equals("listfixture") && p.length >= 2) {
                // The fixture output is appended as returned, with no "ok" line.
                schedule(0.02f, () -> {
                    try {
                        results.append(ListRenderingFixture.show(game, p[1]));
                    } catch (Exception ex) {
                        results.append("ERROR fixture: ").append(ex).append('\n');
                        ex.printStackTrace();
                    }
                });
            } else if (op.equals("lists")) {
                schedule(0.02f, () -> {
                    Screen screen = game.getScreen();
                    // With any other screen, nothing at all is reported.
                    if (!(screen instanceof SystemScreen)) {
                        return;
                    }
                    for (SchnopsnStage stage : ((SystemScreen) screen).getStages()) {
                        describeLists(stage.getRoot(), results);
                    }
                });
            } else if (op.equals("hit") && p.length >= 3) {
                // Reports what the stages would hit, after the steps scheduled before it have run.
                final int x = toLogicalX(Integer.parseInt(p[1]));
                final int y = toLogicalY(Integer.parseInt(p[2]));
                schedule(0.02f, new Runnable() { @Override public void run() {
                    results.append(describeHit(x, y, line));
                }});
            } else {
                results.append("ERROR unknown command: ").append(line).append('\n');
            }
        } catch (Exception ex) {
            results.append("ERROR ").append(line).append(": ").append(ex).append('\n');
        }
    }

    /**
     * Report all visible lazy tables so a remote operator can verify that a large history
     * is mounted in part instead of attaching every row.
     */
    private void describeLists(Actor actor, StringBuilder out) {
        // A hidden actor hides its whole subtree, so tables inside invisible groups are not
        // reported.
        if (!actor.isVisible()) {
            return;
        }
        if (actor instanceof LazyTable) {
            LazyTable table = (LazyTable) actor;
            out.append(table.getClass().getSimpleName())
                    .append(" rows=").append(table.getLazyRowCount())
                    .append(" mounted=").append(table.getMountedRowCount())
                    .append(" height=").append(table.getHeight()).append('\n');
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                describeLists(child, out);
            }
        }
    }

    /**
     * Replicates hit testing of a tap at the given logical pixel, without sending any event:
     * testing goes top stage first, in stage coordinates. The actor found is reported together
     * with up to eight of its ancestors.
     */
    private String describeHit(final int screenX, final int screenY, final String line) {
        // substring(4) drops "hit" and its separator, leaving the coordinates as written.
        StringBuilder sb = new StringBuilder("hit ").append(line.substring(4).trim()).append(":\n");
        try {
            Screen screen = game.getScreen();
            if (!(screen instanceof SystemScreen)) {
                return sb.append("  screen is ")
                        .append(screen == null ? "null" : screen.getClass().getSimpleName())
                        .append(" (no stages)\n").toString();
            }
            List<SchnopsnStage> stages = ((SystemScreen) screen).getStages();
            // Stages are tested from the last to the first, so the stage drawn on top is reported
            // first.
            for (int i = stages.size() - 1; i >= 0; i--) {
                Stage stage = stages.get(i);
                // The stage's viewport converts the y-down screen point into y-up stage
                // coordinates, just as real touch input is converted.
                Vector2 v = stage.screenToStageCoordinates(new Vector2((float) screenX, (float) screenY));
                // Passing true respects touchability, so disabled or untouchable actors are
                // skipped as a real tap would skip them.
                Actor a = stage.hit(v.x, v.y, true);
                sb.append("  stage ").append(i).append(" @(").append((int) v.x).append(',')
                        .append((int) v.y).append("): ");
                if (a == null) {
                    sb.append("nothing\n");
                } else {
                    sb.append(describeActor(a)).append('\n');
                    Group g = a.getParent();
                    int depth = 0;
                    // The walk stops before the stage root, which is never listed, and reports at
                    // most eight ancestors.
                    while (g != null && g != stage.getRoot() && depth++ < 8) {
                        sb.append("    in ").append(describeActor(g)).append('\n');
                        g = g.getParent();
                    }
                }
            }
        } catch (Exception ex) {
            sb.append("  ERROR ").append(ex).append('\n');
        }
        return sb.toString();
    }

    private static String describeActor(final Actor a) {
        String cls = a.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the superclass name is shown instead.
        if (cls.length() == 0) {
            cls = a.getClass().getSuperclass().getSimpleName() + "(anon)";
        }
        StringBuilder sb = new StringBuilder(cls);
        if (a.getName() != null) {
            sb.append(" name=").append(a.getName());
        }
        sb.append(" x=").append((int) a.getX())
                .append(" y=").append((int) a.getY())
                .append(" w=").append((int) a.getWidth())
                .append(" h=").append((int) a.getHeight())
                .append(" touchable=").append(a.getTouchable())
                .append(" visible=").append(a.isVisible())
                .append(" alpha=").append(a.getColor().a);
        if (a instanceof Label) {
            sb.append(" text=\"").append(((Label) a).getText()).append('"');
        } else if (a instanceof TextButton) {
            sb.append(" text=\"").append(((TextButton) a).getText()).append('"');
        }
        return sb.toString();
    }

    /** Commands are written in screenshot (back buffer) pixels, the input processor works in logical
        coordinates; the factor between them is measured live. */
    private static int toLogicalX(final int px) {
        // Screenshot pixels are scaled to logical pixels and rounded. Example: a 2560 wide back
        // buffer with a logical width of 1280 maps px 801 to 401 (400.5 rounded up).
        return Math.round((float) (px * Gdx.graphics.getWidth()) / Gdx.graphics.getBackBufferWidth());
    }

    private static int toLogicalY(final int px) {
        return Math.round((float) (px * Gdx.graphics.getHeight()) / Gdx.graphics.getBackBufferHeight());
    }

}
