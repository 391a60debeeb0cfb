/*
 * Entry point: startApp builds the canvas once, shows it and starts a thread on it only if its
 * running flag is clear; pauseApp and destroyApp just clear that flag.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：建立游戏画布并开始主循环
public final class XMIDlet extends MIDlet {

    // 调试：打印资源信息，画出碰撞框和血量
    public static boolean debug = false;

    public GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        // A repeated startApp while running is still set starts no second thread.
        if (!canvas.running) {
            canvas.running = true;
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        canvas.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }
}
