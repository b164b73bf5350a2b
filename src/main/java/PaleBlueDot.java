import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PImage;

// uses minim for the audio, Processing for the graphics; the window size is hard-coded
// recommended settings: 500 by 500

public class PaleBlueDot extends PApplet
{  
  AudioPlayer[] music;
  int[] lengths; 
  int currentTrack;
  AudioSample badExplode, goodExplode;
  Minim minim;
  boolean muted = false;
  
  PImage[] images;  // images of the space objects
  PImage[] playerImages;
  String[] descriptions;  
  
  PImage startScreen, introScreen, winScreen, loseScreen;  
  boolean showStartScreen = true;
  boolean showIntroScreen = false;
  boolean showWinScreen = false;
  boolean showLoseScreen = false;
  
  Star[] stars = new Star[100];  // make stars
  SpaceBody[] spaceBodies = new SpaceBody[10];  // make a decent number of things
  
  String message = null;
  int messageColor;
  int messageCountDown = 0;  // stuff related to messages, contains the actual message, how long 
                             // to show it, what color it is
  
  float playerX = 0, playerY = 0;  // stuff relating to our player
  float playerRadius = 50;  
  int level = 0;
  float deltaX = random(-1, 1);
  float deltaY = random(-1, 1);
  float maxSpeed = 10;
  
  // level 0: 14 images, level 1: 14 images, level 2: 8 images (actual images are the same as descriptions)
  
  public void setup()
  {    
    size(500, 500);
    // frame is used only when running as an application, not online.
    if (!online)
    frame.setTitle("Pale Blue Dot");
    
    ellipseMode(CENTER);  // set the Ellipse Mode to CENTER
    ellipseMode(RADIUS);  // then to RADIUS
    cursor(CROSS);  // set the cursor to the crosshair
    
    minim = new Minim(this);
    
    goodExplode = minim.loadSample("goodExplode.wav", 2048);
    badExplode = minim.loadSample("badExplode.wav", 2048);
        
    try {
      // If any load throws or returns null, music is null and every music call below checks for that.
      music = new AudioPlayer[] { minim.loadFile("http://s3.staticvoidgames.com/games/PaleBlueDot/songs/CarlSagan-PaleBlueDot.mp3", 2048), minim.loadFile("http://s3.staticvoidgames.com/games/PaleBlueDot/songs/CarlSagan-Cosmos-Stars-WeAreTheirChildren.mp3", 2048), minim.loadFile("http://s3.staticvoidgames.com/games/PaleBlueDot/songs/CarlSagan-Humility.mp3", 2048), minim.loadFile("http://s3.staticvoidgames.com/games/PaleBlueDot/songs/CarlSagan-OrionNebula.mp3", 2048) };
      if (java.util.Arrays.asList(music).contains(null))
      music = null;
    }
    catch (Exception e) {
    }
    
    lengths = new int[] { 210834, 161228, 295158, 141322, 427625 };
    
    startScreen = loadImage("startScreen.png");
    introScreen = loadImage("introScreen.png");
    winScreen = loadImage("winScreen.png");
    loseScreen = loadImage("loseScreen.png");
    
    playerImages = new PImage[] { loadImage("earth.png"), loadImage("sun.png"), loadImage("milkyWay.png") };
    
    images = new PImage[] { loadImage("astronaut.png"), loadImage("astronaut2.png"), loadImage("astronaut3.png"), loadImage("voyager.png"), loadImage("satellite.png"), loadImage("satellite2.png"), loadImage("spaceStation.png"), loadImage("spaceStation2.png"), loadImage("spaceStation3.png"), loadImage("moon.png"), loadImage("mercury.png"), loadImage("io.png"), loadImage("neptune.png"), loadImage("venus.png"), loadImage("venus2.png"), loadImage("jupiter.png"), loadImage("sombreroGalaxy.png"), loadImage("eagleNebula.png"), loadImage("unicornNebula.png"), loadImage("pleiades.png"), loadImage("pleiades2.png"), loadImage("anteres1.png"), loadImage("anteres2.png"), loadImage("aurigae.png"), loadImage("ic10.png"), loadImage("centaurus.png"), loadImage("ringNebula.png"), loadImage("seagullNebula.png"), loadImage("m27.png"), loadImage("m27_2.png"), loadImage("m53.png"), loadImage("m61.png"), loadImage("m95.png"), loadImage("m106.png"), loadImage("m110.png"), loadImage("arp272.png") };
    descriptions = new String[] { "Astronaut", "Astronaut", "Astronaut", "Voyager", "Satellite", "Satellite", "ISS", "ISS", "ISS", "Moon", "Mercury", "Io", "Neptune", "Venus", "Venus", "Jupiter", "Sombrero\nGalaxy", "Eagle\nNebula", "Unicorn\nNebula", "Pleiades", "Pleiades", "Anteres", "Anteres", "Aurigae", "IC10", "Centaurus", "Ring\nNebula", "Seagull\nNebula", "M27", "M27", "M53", "M61", "M95", "M106", "M110", "ARP 272" };
    
    for (int i = 0; i < stars.length; i++) {
      stars[i] = new Star(random(playerX - 250, playerX + 250), random(playerY - 250, playerY + 250));
    }
    
    if (music != null)
    music[0].play();
  }

  /**
   * Releases every audio resource before the sketch shuts down.
   */
  public void stop()
  {
    if (music != null)
      for (int i = 0; i < music.length; i++) {
      music[i].close();
    }
    goodExplode.close();
    badExplode.close();
    minim.stop();
    super.stop();
  }

  public void keyPressed()
  {    
    if (key == 'm' || key == 'M') {  // allow the user to mute the program (by pressing 'm')
      muted = !muted;
      if (muted) {
        if (music != null)
        music[currentTrack].pause();
      }
      else if (music != null)
      music[currentTrack].play();
    }
  }

  /**
   * Clicks step through start, intro and play, and from win or lose back to start.
   */
  public void mousePressed()  
  {    
    if (showStartScreen) {
      showStartScreen = false;  // hide the start screen
      showIntroScreen = true;   // display the intro screen
    }
    else if (showIntroScreen) {
      showIntroScreen = false;  // and you're off!
    }
    else if (showWinScreen || showLoseScreen) {
      showWinScreen = false;
      showLoseScreen = false;
      showStartScreen = true;  // back to the beginning!
    }
  }

  public void draw()
  {  
    // A paused track is not playing, so the muted check keeps muting from skipping to the next
    // track.
    if (music != null && !music[currentTrack].isPlaying() && !muted) {
      currentTrack++;
      if (currentTrack >= music.length)
      currentTrack = 0;
      music[currentTrack].rewind();
      music[currentTrack].play();
    }
    
    background(0);
    
    if (showStartScreen) {
      image(startScreen, 0, 0);
      return;
    }
    
    if (showIntroScreen) {
      image(introScreen, 0, 0);
      return;
    }
    
    if (showWinScreen) {
      image(winScreen, 0, 0);
      return;
    }
    
    if (showLoseScreen) {
      image(loseScreen, 0, 0);
      return;
    }
    
    for (int i = 0; i < stars.length; i++) {
      stars[i].draw();  // draw the background stars
    }
    
    // Steering: the player is always drawn at the screen centre (250, 250), so the mouse offset
    // from it accelerates the player, e.g. mouse at x 450 adds 0.2 to deltaX each frame. A press
    // at exactly (0, 0) is ignored.
    if (mousePressed && (mouseX != 0 || mouseY != 0)) {  // controlling the player!
      deltaX += (mouseX - 250) / 1000.f;
      deltaY += (mouseY - 250) / 1000.f;
    }
    
    for (int i = 0; i < spaceBodies.length; i++) {
      if (spaceBodies[i] != null) {
        spaceBodies[i].draw();

        if (spaceBodies[i].dyingCount == 0) {
          spaceBodies[i] = null;
        }
        else if (spaceBodies[i].dyingCount > 0) {
            // if it's exploding, then just keep on exploding
        }
          else {
          // Spawns land in a 2000-wide square, so corner spawns up to about 1414 away are dropped
          // here on the next frame and rolled again.
          if (dist(spaceBodies[i].centerX, spaceBodies[i].centerY, playerX, playerY) > 1000) {  // if it's far away, then throw it away
            spaceBodies[i] = null;
          }
            else if (dist(spaceBodies[i].centerX, spaceBodies[i].centerY, playerX, playerY) < playerRadius + spaceBodies[i].radius) {  // if it's close
              // An exploding object is skipped by the collision checks above, so it cannot hit the
              // player twice.
              spaceBodies[i].dyingCount = 60;  // make it explode
            // An object exactly the player's size counts as edible.
            if (spaceBodies[i].radius <= playerRadius) {   // if we're bigger than it (if it's edible)
              playerRadius += 5;  // grow!
              if (!muted)
              goodExplode.trigger();  // sound effects
              message = spaceBodies[i].description;  // show the object's name
              messageCountDown = 60;
              messageColor = color(0, 255, 0);
              // At +5 per bite, 10 bites take the player from 50 to 100.
              if (playerRadius >= 100) {  // if we've eaten a lot, level-up
                level++;
                playerRadius = 50;  // restore the playerRadius
                // The current object is cleared too, so its explosion is not drawn. Slots before i
                // stay empty until the next frame, and later ones refill in this same loop.
                for (int j = 0; j < spaceBodies.length; j++) {  // kill all the other objects (good or bad) to give the player some room
                  spaceBodies[j] = null;
                }
                // The level indexes playerImages, so passing its last entry is a win.
                if (level >= playerImages.length) {  // see if they won the game
                  level = 0;
                  messageCountDown = 0;
                  showWinScreen = true;

                  // Random speeds in (-1, 1) for the next game.
                  deltaX = random(-1, 1);  // set new speeds so that you don't just go crashing into everything immediately
                  deltaY = random(-1, 1);
                  return;
                }
                message = "Level Up!";  // show them leveled up
                messageCountDown = 60;
                messageColor = color(0, 255, 0);
              }
            }
              else {  // it's bigger than us
                if (!muted)
                badExplode.trigger();
                playerRadius -= 10;
                message = spaceBodies[i].description;
                messageCountDown = 60;
                messageColor = color(255, 0, 0);
                // At -10 per hit, three hits from 50 leave 20, which drops a level.
                if (playerRadius < 25) {  // level down if need be
                  level--;
                  for (int j = 0; j < spaceBodies.length; j++) {
                    spaceBodies[j] = null;
                  }
                  playerRadius = 50;
                  
                  if (level < 0) {  // see if they've lost the game
                    level = 0;
                    messageCountDown = 0;
                    showLoseScreen = true;
  
                    deltaX = random(-1, 1);
                    deltaY = random(-1, 1);
                    return;
                  }
                  message = "Level Down!";
                  messageCountDown = 60;
                  messageColor = color(255, 0, 0);
                }
                // Reversing the velocity keeps the player from sitting inside the object.
                deltaX = -deltaX;  // bounce off the inedible object
                deltaY = -deltaY;
              }
          }
            else if (dist(spaceBodies[i].centerX, spaceBodies[i].centerY, playerX, playerY) < 250) {  // if it's relatively close
              float dist = dist(spaceBodies[i].centerX, spaceBodies[i].centerY, playerX, playerY);
              
              if (spaceBodies[i].radius > playerRadius) {  // a bigger object pulls us in
                // This is .05 * dx / dist, a pull of 0.05 per frame along the line to the object.
                // dist is at least the sum of both radii here, so it is never zero; a zero dx
                // gives dist / 0 = infinity and a pull of 0 on that axis.
                deltaX += .05f / (dist / (spaceBodies[i].centerX - playerX));
                deltaY += .05f / (dist / (spaceBodies[i].centerY - playerY));
              }
              else {  // a smaller object gets pulled towards us
                spaceBodies[i].deltaX += .05f / (dist / (playerX - spaceBodies[i].centerX));
                spaceBodies[i].deltaY += .05f / (dist / (playerY - spaceBodies[i].centerY));
              }
            }
        }
      }
      else {  // we otherwise have an empty space in the array, so fill it
        float newX = random(playerX - 1000, playerX + 1000);  // regenerate a new space object
        float newY = random(playerY - 1000, playerY + 1000);
        // Rejects spawns inside the 1000-wide square around the player, so new objects appear off
        // screen, never on top of it.
        while (newX > playerX - 500 && newX < playerX + 500 && newY > playerY - 500 && newY < playerY + 500) {  // don't want to generate things too close
          newX = random(playerX - 1000, playerX + 1000);
          newY = random(playerY - 1000, playerY + 1000);
        }
        float newRadius;
        // 75% of spawns are between half and the same size as the player (edible), 25% are 2 to 3
        // times its size (never edible at spawn).
        if (random(1) < .75f) {
          newRadius = random(playerRadius / 2, playerRadius);  // skew things towards us being bigger (makes it easier!)
        }
          else {
          newRadius = random(playerRadius * 2, playerRadius * 3);
        }
        spaceBodies[i] = new SpaceBody(newX, newY, newRadius);
      }
    }
    
    // Each axis is damped on its own, 10% per frame, only while it is above maxSpeed.
    if (deltaX < -maxSpeed || deltaX > maxSpeed) {
      deltaX *= .9f;  // if we're too fast, slow down
    }
    if (deltaY < -maxSpeed || deltaY > maxSpeed) {
      deltaY *= .9f;
    }
    
    playerX += deltaX;  // actual drawing and movement
    playerY += deltaY;
    
    // World positions are drawn relative to the player, offset by half the 500-pixel window.
    image(playerImages[level], 250 - playerRadius, 250 - playerRadius, playerRadius * 2, playerRadius * 2);
    
    if (messageCountDown > 0) {
      messageCountDown--;
      // Alpha starts at 600 and caps at 255, so the text fades only in roughly its last 25 frames.
      fill(color(red(messageColor), green(messageColor), blue(messageColor), 10 * messageCountDown));  // fade out
      textSize(2 * messageCountDown);  // shrink
      text(message, 220, 250);
    } 
    
    noStroke();
    fill(color(0, 255, 0, 100));
    // The bar is half the window wide at the starting radius of 50 and full width at 100, the
    // level-up size.
    rect(0, 475, width * playerRadius / 100.0f, 25);  // so the player can visually see how much they've grown
  }

  class Star  // the background of the game
  {
    float centerX, centerY;
    float r;  // its radius
    
    Star(float x, float y)  // constructor
    {
      centerX = x;
      centerY = y;
      r = random(0.5f, 2.5f);
    }
    
    public void draw()
    {
      fill(color(255, 255, 255));  // set the fill and outline color
      stroke(color(255, 255, 255));
      
      // Only the edge the stars are moving away from is checked, and they reappear on the opposite
      // edge of the 500-pixel view.
      if (deltaX < 0) {
        if (centerX - playerX > 250) {
          centerX = playerX - 250;
          centerY = random(playerY - 250, playerY + 250);
        }
      }  // if it's gone off to the right then bring it back from the left
      else if (deltaX > 0) {
        if (centerX - playerX < -250) {
          centerX = playerX + 250;
          centerY = random(playerY - 250, playerY + 250);
        }
      }
      if (deltaY < 0) {
        if (centerY - playerY > 250) {
          centerY = playerY - 250;
          centerX = random(playerX - 250, playerX + 250);
        }
      }
      else if (deltaY > 0) {
        if (centerY - playerY < -250) {
          centerY = playerY + 250;
          centerX = random(playerX - 250, playerX + 250);
        }
      }
        
      ellipse((centerX - playerX) + 250, (centerY - playerY) + 250, r, r);  // draw relative to the player
    }
  }
  
  class SpaceBody
  {
    float centerX, centerY;
    float radius;
    float deltaX, deltaY;
    /**
     * -1 means alive, a positive value counts down explosion frames, and 0 tells the main loop to
     * remove it.
     */
    int dyingCount = -1;
    PImage img;
    String description;
    
    SpaceBody(float initialCenterX, float initialCenterY, float initialRadius)
    {
      centerX = initialCenterX;
      centerY = initialCenterY;
      radius = initialRadius;
      deltaX = random(-1, 1);
      deltaY = random(-1, 1);
      int chosenImageIndex;
      // The size test uses the player's radius at creation. Edible objects come from the current
      // level's group of images, bigger ones from the next group; level 2 has no next group and
      // reuses its own. The groups are 0-13, 14-27 and 28-35, matching the 36 entries in images
      // and descriptions.
      if (radius <= playerRadius) {
        if (level == 0) {
          chosenImageIndex = (int)random(14);
        }
        else if (level == 1) {
          chosenImageIndex = 14 + (int)random(14);
        }
          else {
          chosenImageIndex = 28 + (int)random(8);
        }
      }
        else {
        if (level == 0) {
          chosenImageIndex = 14 + (int)random(14);
        }
        else if (level == 1) {
          chosenImageIndex = 28 + (int)random(8);
        }
          else {
          chosenImageIndex = 28 + (int)random(8);
        }
      }
      img = images[chosenImageIndex];
      description = descriptions[chosenImageIndex];
    }
    
    public void draw()
    {        
      // Already finished; the main loop removes it.
      if (dyingCount == 0)
      return;

      if (dyingCount > 0) {
        dyingCount--;

        // A new random radius each frame makes the explosion flicker over its 60 frames.
        float explosionRadius = random(radius);
        stroke(color(random(255), 0, 0));
        fill(color(random(255), 0, 0));

        float screenX = centerX - playerX + 250;
        float screenY = centerY - playerY + 250;

        ellipse(screenX, screenY, explosionRadius, explosionRadius);
      }
        else {
        centerX += deltaX;
        centerY += deltaY;
  
        noFill();
        float screenX = centerX - playerX + 250;
        float screenY = centerY - playerY + 250;
        image(img, screenX - radius, screenY - radius, radius * 2, radius * 2);
      }
    }
  }
  
  static public void main(String[] args)
  {
    PApplet.main(new String[] { "--bgcolor=#ECE9D8", "PaleBlueDot" });
  }
}
