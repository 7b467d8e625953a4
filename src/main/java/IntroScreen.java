/*
 * Runs a startup sequence driven by the static phase value. It shows two splash images, a title
 * image, a music prompt, and then a cover with a blinking prompt that hands over to TitleScreen on
 * any key. In the three timed phases nextFrame adds 40 to frame per call. Each of those phases
 * lasts 50 calls, then frame resets and that phase's image is dropped. onEnter loads only the
 * images for phases not yet passed, so entering at phase 0 or later skips the first splash.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroScreen implements FrameUpdatable {
    private static IntroScreen instance;
    private javax.microedition.lcdui.Image introImage0;
    private javax.microedition.lcdui.Image introImage1;
    private javax.microedition.lcdui.Image titleImage;
    private javax.microedition.lcdui.Image titleButtons;
    public static javax.microedition.lcdui.Image coverImage;
    /**
     * Counts in steps of 40 during phases -1 to 1, and cycles 0 to 31 as the blink counter in
     * phase 3.
     */
    private int frame;
    /**
     * Runs from -1 to 3. Being static, its value is kept across onExit.
     */
    public static int phase;

    private IntroScreen() {
        frame = 0;
    }

    public static IntroScreen getInstance() {
        if (instance == null) {
            instance = new IntroScreen();
        }
        return instance;
    }

    @Override
    public final void draw(Graphics g) {
        switch (phase) {
            case -1: {
                HudRenderer.drawColorRect(g, 16777215, 0, 0, 640, 360);
                // Anchor 3 is HCENTER | VCENTER in Graphics, so the image is centred on the 640 by
                // 360 screen; 33 below is HCENTER | BOTTOM.
                HudRenderer.drawSprite(g, introImage0, 0, 320, 180, 3);
                break;
            }
            case 0:
                HudRenderer.drawColorRect(g, GameMenu.defaultColor, 0, 0, 640, 360);
                HudRenderer.drawSprite(g, introImage1, 0, 320, 180, 3);
                break;
            case 1: {
                HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
                HudRenderer.drawSprite(g, titleImage, 0, 320, 180, 3);
                HudRenderer.drawSprite(g, titleButtons, 0, 320, 360, 33);
                break;
            }
            case 2: {
                HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);
                HudRenderer.drawLabel(g, "是否开启音乐", 320, 180, 65, 16439945);
                // Anchors 20 and 24 are TOP | LEFT and TOP | RIGHT, putting the two choices in the
                // bottom corners.
                HudRenderer.drawLabel(g, "是", 0, 354 - KeyMap.fontHeight, 20, 65280);
                HudRenderer.drawLabel(g, "否", 640, 354 - KeyMap.fontHeight, 24, 65280);
                g.drawString("默认否", 320, 354 - KeyMap.fontHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            }

            case 3: {
                HudRenderer.drawColorRect(g, 0, 0, 0, 640, 360);

                HudRenderer.drawSprite(g, coverImage, 0, 320, 180, 3);
                // blink the prompt every 16 frames
                if ((frame >> 4) % 2 == 0) {
                    HudRenderer.drawOutlinedLabel(g, "-按任意键继续-", 320, 356, 65, 16711680, 16777215);
                    // The clip limits the second, colour-0 draw to a strip halfFontHeight + 4
                    // pixels high at the bottom edge; the full clip is restored after.
                    g.setClip(0, 360 - KeyMap.halfFontHeight - 4, 640, KeyMap.halfFontHeight + 4);
                    HudRenderer.drawLabel(g, "-按任意键继续-", 320, 356, 65, 0);
                    g.setClip(0, 0, 640, 360);
                }
                break;
            }
        }
    }

    @Override
    public final void onExit() {
        introImage0 = null;
        introImage1 = null;
        titleImage = null;
        titleButtons = null;
    }

    @Override
    public final void nextFrame() {
        switch (phase) {
            case -1: {
                frame += 40;
                if (frame >= 2000) {
                    frame = 0;
                    introImage0 = null;
                    ++phase;
                }
                break;
            }
            case 0:
                frame += 40;
                if (frame >= 2000) {
                    frame = 0;
                    introImage1 = null;
                    ++phase;
                }
                break;
            case 1:
                frame += 40;
                if (frame >= 2000) {
                    frame = 0;
                    ++phase;
                    titleImage = null;
                    titleButtons = null;
                }
                break;
            case 2: {
                // Either key starts track 1, so music starts in both cases; the choice only sets
                // the volume to 2 or 0.
                if (GameCanvas.consumeKey(4096)) {
                    BgmPlayer.volume = 2;
                    BgmPlayer.play((byte) 1);
                    phase = 3;
                } else if (GameCanvas.consumeKey(8208)) {
                    BgmPlayer.volume = 0;
                    BgmPlayer.play((byte) 1);
                    phase = 3;
                }
                break;
            }
            case 3: {
                frame = ++frame > 31 ? 0 : frame;
                // Clearing keyState stops the same press from acting again on TitleScreen.
                if (GameCanvas.keyState != 0) {
                    GameCanvas.keyState = 0;
                    GameCanvas.getInstance().setNextScreen(TitleScreen.getInstance());
                }
                break;
            }
        }
    }

    @Override
    public final void onEnter() {
        if (phase < 0) {
            introImage0 = MathUtil.loadImage("/l/l0");
        }
        if (phase <= 0) {
            introImage1 = MathUtil.loadImage("/l/l1");
        }
        titleImage = MathUtil.loadImage("/l/l");
        titleButtons = MathUtil.loadImage("/l/c");
        coverImage = MathUtil.loadImage("/l/cv");
    }
}
