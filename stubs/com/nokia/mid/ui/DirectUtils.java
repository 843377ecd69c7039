/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics hands
 * each manipulation on to the MIDP 2 Graphics.drawRegion of the emulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 0:
                        transform = Sprite.TRANS_NONE;
                        break;
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case FLIP_VERTICAL:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case ROTATE_180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    // Nokia's DirectGraphics accepts rotations and combined flips; this stub
                    // throws for anything but the four listed values.
                    default:
                        throw new IllegalArgumentException();
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
