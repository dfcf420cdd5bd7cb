/*
 * Splash screen that, when built, stores the screen size in Piranha's static fields and decides
 * whether the shared Piranha.imagesEnabled flag stays on. paint reads that flag and draws either
 * stacked logo images or a text title block. Either way it adds a bottom "Loading..." line only
 * when the loading flag is set and the line would not overlap what is above it. setLoading changes
 * that flag and asks for a repaint, and a digit key shows an About alert over the current screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** <p>A splash screen with information about the product.</p> */
public class SplashCanvas extends Canvas {

  //- Start variables -------------------------------------------------------------------------

  /** The midlet we belong to. */
  Piranha midlet;

  /** Are we showing the "Loading..." text? */
  boolean loading;

  /** The logo image to draw on the screen. */
  Image logo;

  /** The maker's logo image to draw on the screen. */
  Image makerLogo;

  /** The sponsor image; null if it doesn't fit on the screen. */
  Image sponsor;

  //- Begin methods --------------------------------------------------------------------------

  /** Create a new splash screen. */
  public SplashCanvas(Piranha midlet) {
    this.midlet = midlet;
    this.loading = false;

    // ProductImageForm reads these static sizes to build its image download URL, so this
    // constructor must run before that form is created.
    Piranha.imageHeight = this.getHeight();
    Piranha.imageWidth = this.getWidth();
    // On a gray display numColors gives gray levels, so 16 colours or levels enable images and 4
    // gray levels do not.
    Piranha.imagesEnabled = (Display.getDisplay(this.midlet).numColors() > 15);

    // Start loading images used by paint().
    if (Piranha.imagesEnabled) {
      try {
        this.logo = Image.createImage("/images/logo.png");
        this.sponsor = Image.createImage("/images/sponsor.png");
        this.makerLogo = Image.createImage("/images/mpowers.png");
        // Example: a 40-pixel logo, 30-pixel sponsor and 20-pixel maker logo need 90 pixels. On an
        // 80-pixel screen the sponsor is dropped, leaving 60, which fits. If the total still
        // exceeds the height, image mode is turned off.
        int spaceNeeded = this.logo.getHeight() + this.sponsor.getHeight() + this.makerLogo.getHeight();
        if (spaceNeeded > this.getHeight()) {
          spaceNeeded -= this.sponsor.getHeight();
          this.sponsor = null;
        }
        if (spaceNeeded > this.getHeight()) {
          Piranha.imagesEnabled = false;
        }
      } catch (Throwable t) {
        // If any of the three resources fails to load, image mode is turned off, and paint falls
        // back to the text layout.
        Piranha.imagesEnabled = false;
      }
    }
  }

  /** Show the About alert when a number key is pressed. */
  public void keyPressed(int key) {
    // Non-digit keys fall through the switch and do nothing.
    switch (key) {
      case Canvas.KEY_NUM0:
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9:
        Alert info = new Alert("Piranha v2.3-UK", "For updates and support, visit:\n" + "http://vendor.example"  + "\n\nYou are allowed to distribute unmodified copies of this software to whomever you wish.\n\nThank you! - Example Mobile LLC\n\nPortions Copyright (c) 2000, 2001 Jane Doe (jane.doe@mail.example).", null, AlertType.INFO);
        // A FOREVER timeout keeps the alert up until the user dismisses it.
        info.setTimeout(Alert.FOREVER);
        // Once dismissed, the alert returns to whatever screen was current when the key was
        // pressed.
        Display.getDisplay(midlet).setCurrent(info, Display.getDisplay(midlet).getCurrent());
        break;
    }
  }

  /** Draw this canvas. */
  public void paint(Graphics g) {
    int cWidth = this.getWidth();
    int cHeight = this.getHeight();

    g.setColor(0xffffff);
    g.fillRect(0, 0, cWidth, cHeight);

    if (Piranha.imagesEnabled) {
      int anchorX = cWidth/2;
      int anchorY = cHeight/2;
      int lastLineY = 0;
      // With the sponsor, the stack is placed around the centre shifted up by half the maker logo.
      // Example: height 160 and maker logo 20 put the logo's bottom at 69 and the sponsor's top at
      // 71. With a 30-pixel sponsor, the maker logo starts at 100 and lastLineY becomes 120.
      if (this.sponsor != null) {
        int halfMakerLogoHeight = this.makerLogo.getHeight() / 2;
        g.drawImage(this.logo, anchorX, anchorY - halfMakerLogoHeight - 1, Graphics.BOTTOM|Graphics.HCENTER);
        g.drawImage(this.sponsor, anchorX, anchorY - halfMakerLogoHeight + 1, Graphics.TOP|Graphics.HCENTER);
        g.drawImage(this.makerLogo, anchorX, anchorY - halfMakerLogoHeight + this.sponsor.getHeight(), Graphics.TOP|Graphics.HCENTER);
        lastLineY = anchorY - halfMakerLogoHeight + this.sponsor.getHeight() + this.makerLogo.getHeight();
      } else {
        int halfMakerLogoHeight = this.makerLogo.getHeight() / 2;
        // Without the sponsor, the logo is centred half a maker logo above the middle, and the
        // maker logo starts at the logo's lower edge.
        g.drawImage(this.logo, anchorX, anchorY - halfMakerLogoHeight, Graphics.VCENTER|Graphics.HCENTER);
        g.drawImage(this.makerLogo, anchorX, anchorY + this.logo.getHeight() / 2 - halfMakerLogoHeight, Graphics.TOP|Graphics.HCENTER);
        lastLineY = anchorY + this.logo.getHeight() / 2 - halfMakerLogoHeight + this.makerLogo.getHeight();
      }

      // Display a "Loading..." message while in the background.
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      int textHeight = g.getFont().getHeight();
      // The text is anchored at its bottom on the last pixel row, so it is drawn only when the
      // last image ends above the text's top.
      if (this.loading && lastLineY < cHeight - 1 - textHeight) {
        g.setColor(0x000000);
        g.drawString("Loading...", cWidth/2, cHeight-1, Graphics.BOTTOM|Graphics.HCENTER);
      }
    } else {
      // Draw the title of the product.
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      g.setColor(0x4f00);
      int currentLineY = 0;
      int lineHeight = g.getFont().getHeight();
      currentLineY += lineHeight/3;
      g.drawString("Piranha", cWidth/2, currentLineY, Graphics.TOP | Graphics.HCENTER);
      currentLineY += lineHeight;
      g.drawString("Pricecheck", cWidth/2, currentLineY, Graphics.TOP | Graphics.HCENTER);
      currentLineY += lineHeight/3;

      // Draw the text of the product.
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(0x0);
      lineHeight = g.getFont().getHeight();
      // Each two-line block is drawn only if three more small lines still fit, so short screens
      // drop the lower text first.
      if (currentLineY + lineHeight*3 < cHeight) {
        currentLineY += lineHeight;
        g.drawString("in association with", cWidth/2, currentLineY, Graphics.TOP|Graphics.HCENTER);
        currentLineY += lineHeight;
        g.drawString("amazon.co.uk", cWidth/2, currentLineY, Graphics.TOP|Graphics.HCENTER);
        if (currentLineY + lineHeight*3 < cHeight) {
          currentLineY += lineHeight/3;
          currentLineY += lineHeight;
          g.drawString("Copyright 2003", cWidth/2, currentLineY, Graphics.TOP|Graphics.HCENTER);
          currentLineY += lineHeight;
          g.drawString("Example Mobile LLC", cWidth/2, currentLineY, Graphics.TOP|Graphics.HCENTER);
          currentLineY += lineHeight;
        }
      }

      // Display a "Loading..." message while in the background.
      if (this.loading && currentLineY < cHeight - 1 - lineHeight - lineHeight/3) {
        g.drawString("Loading...", cWidth/2, cHeight-1, Graphics.BOTTOM|Graphics.HCENTER);
      }
    }
  }

  /** Set the loading status and redraw the screen. */
  public void setLoading(boolean loading) {
    this.loading = loading;
    // repaint only asks for a redraw, and paint reads the new flag later.
    this.repaint();
  }
}
