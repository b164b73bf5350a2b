/*
 * JUnit tests that run the game through its real main() in a window, then stop its draw loop and
 * advance it one frame at a time, so each test can set fields, step and check state, screen pixels
 * and sounds. start finds the new sketch, waits until it has drawn, then pauses it. play and the
 * frame and input helpers need start first. Input is sent as Processing events through postEvent,
 * and close releases the sketch and its window after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ddf.minim.AudioSample;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.net.ServerSocket;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// each test starts the game through its own main() and steps its frames through Processing
public class PaleBlueDotTest
{
  /**
   * each test gets 30 seconds, so a wait loop in start or step that never sees a new frame fails
   * the test instead of hanging the run.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  /**
   * set by start and left null if start never ran, which close checks before releasing anything.
   */
  PaleBlueDot game;

  void start() throws Exception
  {
    PaleBlueDot.main(new String[0]);
    for (Frame frame : Frame.getFrames()) {
      for (Component c : ((JFrame)frame).getContentPane().getComponents()) {
        // sketches from earlier tests can still be listed among the frames, so the finished flag
        // skips those and game ends up as the one just started.
        if (c instanceof PaleBlueDot && !((PaleBlueDot)c).finished)
        game = (PaleBlueDot)c;
      }
    }
    // frameCount reaching 2 means setup and at least one draw have run before the loop is paused.
    while (game.frameCount < 2)
    Thread.sleep(5);
    // with the loop off, frames run only when step asks for them, so every check sees a known
    // number of frames.
    game.noLoop();
    Thread.sleep(100);  // let a frame in flight end
  }

  @After
  public void close()
  {
    if (game == null)
    return;
    // stop comes first because the last test expects it to close the audio lines. Then the sketch
    // and its window are disposed.
    game.stop();
    game.dispose();
    game.frame.dispose();
  }

  void step(int frames) throws InterruptedException
  {
    for (int i = 0; i < frames; i++) {
      // waiting for frameCount to change makes sure each requested frame has finished before the
      // next is asked for, so step(n) waits through n frames.
      int count = game.frameCount;
      game.redraw();
      while (game.frameCount == count)
      Thread.sleep(1);
    }
  }

  void click(int x, int y)
  {
    // a press and a release at the same point make one left click.
    game.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PaleBlueDot.LEFT, 1));
    game.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, x, y, PaleBlueDot.LEFT, 1));
  }

  void press(char key)
  {
    // the key code is always the upper-case letter, so 'm' and 'M' share a code and differ only in
    // key.
    game.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, Character.toUpperCase(key)));
  }

  void play() throws Exception
  {
    // the two clicks pass the start and intro screens, and one step runs the first frame of play.
    start();
    click(250, 250);
    click(250, 250);
    step(1);
  }

  int rgb(int x, int y)
  {
    // alpha is masked off so colors compare as plain 0xRRGGBB.
    return game.get(x, y) & 0xffffff;
  }

  int rgb(PImage image)
  {
    // checks which image is drawn by its top-left pixel, with alpha masked off as above.
    return image.get(0, 0) & 0xffffff;
  }

  // places a still body in the last slot, dx and dy from the player
  PaleBlueDot.SpaceBody place(float dx, float dy, float radius)
  {
    // SpaceBody is an inner class, so it is built through the game instance.
    PaleBlueDot.SpaceBody body = game.new SpaceBody(game.playerX + dx, game.playerY + dy, radius);
    body.deltaX = 0;
    body.deltaY = 0;
    // the last slot is overwritten, so whatever body was there is lost. With ten slots this is
    // index 9.
    game.spaceBodies[game.spaceBodies.length - 1] = body;
    return body;
  }

  // sets the level and radius, then steps the frame in which the player meets a body of this size
  void meet(int level, float radius, float bodyRadius) throws InterruptedException
  {
    game.level = level;
    game.playerRadius = radius;
    // putting the body on the player's center makes the two overlap in the stepped frame.
    place(0, 0, bodyRadius);
    step(1);
  }

  // a second of tone in place of a sound effect, to hear whether it plays
  AudioSample tone()
  {
    // 44100 samples at 44100 Hz give one second. sin(i / 10) repeats about every 62.8 samples, and
    // the 0.5 factor halves the amplitude.
    float[] samples = new float[44100];
    for (int i = 0; i < samples.length; i++)
    samples[i] = 0.5f * (float)Math.sin(i / 10.0);
    return game.minim.createSample(samples, new AudioFormat(44100, 16, 1, true, false));
  }

  boolean sounds(AudioSample sample) throws InterruptedException
  {
    // polls up to 50 times, 10 ms apart, for about half a second. Any level above zero counts as
    // playing.
    for (int i = 0; i < 50; i++) {
      if (sample.mix.level() > 0)
      return true;
      Thread.sleep(10);
    }
    return false;
  }

  int openLines()
  {
    int lines = 0;
    // counts the open source lines on every mixer, so the last test can see start open lines and
    // stop close them.
    for (Mixer.Info info : AudioSystem.getMixerInfo())
    lines += AudioSystem.getMixer(info).getSourceLines().length;
    return lines;
  }

  @Test
  public void startOpensTheWindowLoadsEverythingAndShowsTheStartScreen() throws Exception
  {
    start();
    assertEquals(500, game.width);
    assertEquals(500, game.height);
    assertEquals("Pale Blue Dot", game.frame.getTitle());
    assertEquals(Cursor.CROSSHAIR_CURSOR, game.getCursor().getType());
    for (PImage image : game.images)
    assertTrue(image.width > 0);
    for (PImage image : game.playerImages)
    assertTrue(image.width > 0);
    for (PImage screen : new PImage[] { game.startScreen, game.introScreen, game.winScreen, game.loseScreen })
    assertEquals(500, screen.width);
    assertNotNull(game.goodExplode);
    assertNotNull(game.badExplode);
    assertEquals(4, game.music.length);
    assertEquals(rgb(game.startScreen), rgb(250, 250));
  }

  @Test
  public void clicksStepThroughTheScreens() throws Exception
  {
    start();
    click(100, 100);
    step(1);
    assertEquals(rgb(game.introScreen), rgb(250, 250));
    click(100, 100);
    step(1);
    assertFalse(game.showStartScreen || game.showIntroScreen);
    assertNotNull(game.spaceBodies[0]);
    click(100, 100);  // a click in play does nothing
    assertFalse(game.showStartScreen || game.showIntroScreen);
    // setting the flag directly brings up the lose screen on the next frame, and a click there
    // goes back to the start screen.
    game.showLoseScreen = true;
    step(1);
    assertEquals(rgb(game.loseScreen), rgb(250, 250));
    click(100, 100);
    step(1);
    assertEquals(rgb(game.startScreen), rgb(250, 250));
  }

  @Test
  public void theHeldMouseSteersAndSpeedIsDamped() throws Exception
  {
    play();
    float deltaX = game.deltaX, deltaY = game.deltaY, playerX = game.playerX;
    // the mouse held at x 450 is right of the center at 250, so deltaX grows by 0.2, deltaY is
    // unchanged and the player moves by the new speed.
    game.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 450, 250, PaleBlueDot.LEFT, 1));
    step(1);
    assertEquals(deltaX + 0.2f, game.deltaX, 1e-5);
    assertEquals(deltaY, game.deltaY, 0);
    assertEquals(playerX + game.deltaX, game.playerX, 1e-4);
    game.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, 450, 250, PaleBlueDot.LEFT, 1));
    // after the release, one frame must turn deltaX 20 into 18 while deltaY -5 stays -5.
    game.deltaX = 20;
    game.deltaY = -5;
    step(1);
    assertEquals(18, game.deltaX, 1e-5);
    assertEquals(-5, game.deltaY, 0);
  }

  @Test
  public void bodiesSpawnOffScreenThreeInFourNoBiggerThanThePlayer() throws Exception
  {
    play();
    int small = 0;
    for (int i = 0; i < 30; i++) {
      float x = game.playerX, y = game.playerY;
      // emptying all slots makes the frame refill every one. Thirty rounds of ten slots gives 300
      // bodies, each 500 to 1000 away on its larger axis.
      java.util.Arrays.fill(game.spaceBodies, null);
      step(1);
      for (PaleBlueDot.SpaceBody body : game.spaceBodies) {
        float dx = Math.abs(body.centerX - x), dy = Math.abs(body.centerY - y);
        assertTrue(Math.max(dx, dy) >= 500 && Math.max(dx, dy) <= 1000);
        if (body.radius <= game.playerRadius) {
          small++;
          assertTrue(body.radius >= 25);
        }
        else
        assertTrue(body.radius >= 100 && body.radius <= 150);
      }
    }
    assertTrue(small > 180 && small < 270);  // of 300, three in four is 225
  }

  @Test
  public void bodiesAreDrawnRelativeToThePlayerAndFarOnesAreDropped() throws Exception
  {
    play();
    PaleBlueDot.SpaceBody body = place(150, -100, 20);
    step(1);
    // a body 150 right and 100 above the player is drawn at (400, 150), so the player sits at the
    // screen center (250, 250).
    assertEquals(rgb(body.img), rgb(400, 150));
    PaleBlueDot.SpaceBody far = place(1001, 0, 20);
    step(1);
    // a body 1001 away is dropped in the frame that sees it, and the next frame puts a new body in
    // the slot.
    assertNull(game.spaceBodies[9]);
    step(1);
    assertNotNull(game.spaceBodies[9]);
    assertNotEquals(far, game.spaceBodies[9]);
  }

  @Test
  public void starsWrapRoundTheView() throws Exception
  {
    play();
    game.deltaX = -1;  // moving left and down
    game.deltaY = 1;
    float x = game.playerX, y = game.playerY;
    // moving left, a star 251 to the right must wrap to 250 on the left. Moving down, a star 251
    // above must wrap to 250 below.
    game.stars[0].centerX = x + 251;
    game.stars[1].centerX = x;
    game.stars[1].centerY = y - 251;
    step(1);
    assertEquals(x - 250, game.stars[0].centerX, 0);
    assertEquals(y + 250, game.stars[1].centerY, 0);
  }

  @Test
  public void nearbyBiggerBodiesPullThePlayerAndSmallerOnesArePulled() throws Exception
  {
    play();
    float deltaX = game.deltaX, deltaY = game.deltaY;
    // with the player at its starting radius of 50, a body of 120 at 200 to the right adds 0.05 to
    // deltaX. A body of 30 at 200 below gets deltaY -0.05, toward the player.
    place(200, 0, 120);
    step(1);
    assertEquals(deltaX + 0.05f, game.deltaX, 1e-5);
    assertEquals(deltaY, game.deltaY, 1e-6);
    PaleBlueDot.SpaceBody small = place(0, 200, 30);
    step(1);
    assertEquals(-0.05f, small.deltaY, 1e-5);
    assertEquals(0, small.deltaX, 1e-6);
  }

  @Test
  public void theBarShowsTheGrowth() throws Exception
  {
    play();
    game.playerRadius = 70;
    step(1);
    int green = 0;
    for (int x = 0; x < 500; x++) {
      int c = game.get(x, 490);
      // counts pixels where green beats red on the row at y 490. A radius of 70 must give 350 of
      // the 500 pixels.
      if ((c >> 8 & 0xff) > (c >> 16 & 0xff))
      green++;
    }
    assertEquals(350, green);
  }

  @Test
  public void eatingASmallerOrEqualBodyGrowsThePlayer() throws Exception
  {
    play();
    game.goodExplode = tone();
    game.badExplode = tone();
    // a body of 50 equals the player's 50 and lies 30 away, so it is eaten and the radius goes
    // from 50 to 55.
    PaleBlueDot.SpaceBody body = place(30, 0, 50);
    step(1);
    assertEquals(55, game.playerRadius, 0);
    assertTrue(body.dyingCount > 0);
    assertEquals(body.description, game.message);
    assertEquals(game.color(0, 255, 0), game.messageColor);
    assertTrue(sounds(game.goodExplode));
    assertFalse(sounds(game.badExplode));
    step(2);
    assertEquals(55, game.playerRadius, 0);  // an exploding body is not eaten again
  }

  @Test
  public void hittingABiggerBodyShrinksAndBouncesThePlayer() throws Exception
  {
    play();
    game.goodExplode = tone();
    game.badExplode = tone();
    float deltaX = game.deltaX, deltaY = game.deltaY;
    // at 51 the body is just bigger than the player, so the radius drops from 50 to 40 and both
    // speed components change sign.
    PaleBlueDot.SpaceBody body = place(0, 60, 51);
    step(1);
    assertEquals(40, game.playerRadius, 0);
    assertTrue(body.dyingCount > 0);
    assertEquals(-deltaX, game.deltaX, 0);
    assertEquals(-deltaY, game.deltaY, 0);
    assertEquals(body.description, game.message);
    assertEquals(game.color(255, 0, 0), game.messageColor);
    assertTrue(sounds(game.badExplode));
    assertFalse(sounds(game.goodExplode));
  }

  @Test
  public void growingTo100LevelsUpAndPastTheLastLevelWins() throws Exception
  {
    play();
    // eating at 95 reaches 100, so the level rises to 1, the radius goes back to 50 and every slot
    // is emptied.
    meet(0, 95, 30);
    assertEquals(1, game.level);
    assertEquals(50, game.playerRadius, 0);
    assertEquals("Level Up!", game.message);
    assertArrayEquals(new PaleBlueDot.SpaceBody[10], game.spaceBodies);
    step(1);
    assertEquals(rgb(game.playerImages[1]), rgb(205, 295));
    // the same growth at level 2 wins and sets the level back to 0, which makes 2 the last level.
    meet(2, 95, 30);
    assertTrue(game.showWinScreen);
    assertEquals(0, game.level);
    step(1);
    assertEquals(rgb(game.winScreen), rgb(250, 250));
  }

  @Test
  public void shrinkingBelow25LevelsDownAndBelowLevel0Loses() throws Exception
  {
    play();
    // hitting a bigger body at 30 leaves 20, below 25, so the level drops and the radius goes back
    // to 50. At level 0 the same hit loses.
    meet(1, 30, 100);
    assertEquals(0, game.level);
    assertEquals(50, game.playerRadius, 0);
    assertEquals("Level Down!", game.message);
    assertArrayEquals(new PaleBlueDot.SpaceBody[10], game.spaceBodies);
    step(1);
    assertEquals(rgb(game.playerImages[0]), rgb(205, 295));
    meet(0, 30, 100);
    assertTrue(game.showLoseScreen);
    assertEquals(0, game.level);
  }

  @Test
  public void bodiesComeFromTheLevelsImageGroups() throws Exception
  {
    play();
    // each row holds half-open index ranges into images, edible first and then bigger. With the
    // player at 50, a radius of 50 counts as edible and 51 as bigger.
    int[][] groups = { { 0, 14, 14, 28 }, { 14, 28, 28, 36 }, { 28, 36, 28, 36 } };  // edible, then bigger
    for (int level = 0; level < 3; level++) {
      game.level = level;
      for (int i = 0; i < 50; i++) {
        int edible = java.util.Arrays.asList(game.images).indexOf(game.new SpaceBody(0, 0, 50).img);
        int bigger = java.util.Arrays.asList(game.images).indexOf(game.new SpaceBody(0, 0, 51).img);
        assertTrue(edible >= groups[level][0] && edible < groups[level][1]);
        assertTrue(bigger >= groups[level][2] && bigger < groups[level][3]);
      }
    }
  }

  @Test
  public void theSongsPlayInTurnAndStartOverAfterTheLast() throws Exception
  {
    start();
    // the draw loop is turned back on so songs advance by themselves. order records each new
    // track, starting from 0.
    game.loop();
    String order = "0";
    while (order.length() < 6) {
      if (game.currentTrack != order.charAt(order.length() - 1) - '0')
      order += game.currentTrack;
      Thread.sleep(10);
    }
    // after track 3 of the four, the list must go back to 0.
    assertEquals("012301", order);  // the list goes round again
  }

  @Test
  public void mPausesTheSongAndMutesTheExplosionsAndMAgainResumes() throws Exception
  {
    play();
    game.goodExplode = tone();
    int track = game.currentTrack;
    // once muted, five frames must keep the track paused and silence the explosion of the eaten
    // body. Pressing M then resumes the track without a step.
    press('m');
    place(0, 0, 30);
    step(5);
    assertEquals(track, game.currentTrack);
    assertFalse(game.music[track].isPlaying());
    assertFalse(sounds(game.goodExplode));
    press('M');
    assertTrue(game.music[track].isPlaying());
  }

  @Test
  public void withoutTheSongHostTheGameStartsAndPlays() throws Exception
  {
    String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
    int closed;
    // the port of a just-closed server socket has no listener, so song downloads through the proxy
    // fail to connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", "" + closed);
    try {
      play();
    }
    finally {
      // the old proxy settings are put back even if play fails, so later tests are not affected.
      restore("http.proxyHost", host);
      restore("http.proxyPort", port);
    }
    // with no songs loaded, music stays null, yet the m key must not fail and bodies must still
    // spawn.
    assertNull(game.music);
    press('m');
    step(2);
    assertNotNull(game.spaceBodies[0]);
  }

  static void restore(String property, String value)
  {
    // a null value means the property was unset before, so it is cleared rather than set.
    if (value == null)
    System.clearProperty(property);
    else
    System.setProperty(property, value);
  }

  @Test
  public void stopClosesEverySongBothSoundsAndMinim() throws Exception
  {
    int before = openLines();
    start();
    assertTrue(openLines() > before);
    game.stop();
    // waits up to 500 × 10 ms, five seconds, for the lines to close.
    for (int i = 0; i < 500 && openLines() > before; i++)
    Thread.sleep(10);  // each output closes its line as its thread ends
    assertEquals(before, openLines());
  }
}
