/*
 * Adds points into ten per-section buckets and a running total, and shows a rising popup for large
 * combos or bonuses. setBucket chooses the bucket that later addScore and addBonus calls credit.
 * tick advances the popup each frame and hides it after 60 ticks, and paint draws it while it
 * shows. total turns the buckets into a weighted figure in which earlier buckets count more.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreCounter {
    /**
     * Indexed by bucket, which must stay within 0..9.
     */
    private int[] scoreBuckets;
    private int bucket;
    public int totalScore;
    private boolean showing;
    private int hitCount;
    private int points;
    private int timer;
    private int kind;

    public ScoreCounter() {
        scoreBuckets = new int[10];
        bucket = 0;
        totalScore = 0;
        showing = false;
        hitCount = 0;
        points = 0;
        timer = 0;
        kind = 0;
    }

    public final void reset() {
        for (int i = 0; i < scoreBuckets.length; i++) {
            scoreBuckets[i] = 0;
        }

        bucket = 0;
        totalScore = 0;
        showing = false;
        hitCount = 0;
        points = 0;
        timer = 0;
    }

    public final void setBucket(int index) {
        bucket = index;
        hitCount = 0;
        points = 0;
        timer = 0;
        showing = false;
    }

    /**
     * The points always count, but a popup starts only for four or more hits and never replaces
     * one that is already showing.
     */
    public final void addScore(int hits, int amount) {
        scoreBuckets[bucket] += amount;
        totalScore += amount;
        if (!showing) {
            if (hits >= 4) {
                hitCount = hits;
                points = amount;
                timer = 0;
                showing = true;
                kind = 0;
            }
        }
    }

    /**
     * Types 1, 2 and 3 award 1000, 5000 and 10000. Any other type awards 0 but still shows a
     * popup, replacing any popup already on screen.
     */
    public final void addBonus(int type) {
        kind = type;
        int bonus = 0;
        switch (kind) {
            case 1:
                bonus = 1000;
                break;

            case 2:
                bonus = 5000;
                break;

            case 3:
                bonus = 10000;
                break;
        }
        scoreBuckets[bucket] += bonus;
        totalScore += bonus;
        hitCount = 0;
        points = bonus;
        timer = 0;
        showing = true;
    }

    public final void tick() {
        if (!showing) {
            return;
        }
        timer++;
        // At one tick per frame, the popup lasts 60 frames.
        if (timer >= 60) {
            timer = 0;
            showing = false;
        }
    }

    public final void paint(Graphics g, IqGameScreen screen) {
        if (!showing) {
            return;
        }
        int screenWidth = BaseCanvas.screenWidth;
        int screenHeight = BaseCanvas.screenHeight;

        BaseCanvas.clipTo(g, IqGameScreen.viewX, IqGameScreen.viewBottom, screenWidth, screenHeight - IqGameScreen.viewBottom);
        // The popup starts one text line above the bottom and rises two pixels per tick, while the
        // bar grows by two pixels per tick, so the bar's bottom edge stays at bottomY. At tick 30
        // the text is 60 px up and the bar is 60 px tall.
        int bottomY = screen.getHeight() - IqGameScreen.textFont.getHeight();
        int scrY = bottomY - timer * 2;
        if (kind == 0) {
            int lineHeight = screen.fonts[0].getHeight();
            String pointsStr = " " + hitCount + " " + BaseCanvas.texts[64];
            String scoreStr = " " + points + " " + BaseCanvas.texts[65];
            int barColor = 0x3A3A3A;
            g.setColor(barColor);
            g.fillRect(0, scrY, screen.fonts[0].measure(scoreStr), timer * 2);
            screen.fonts[0].draw(g, pointsStr, 3, scrY, Graphics.TOP | Graphics.LEFT);
            screen.fonts[0].draw(g, scoreStr, 3, scrY + lineHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            int lineHeight = screen.fonts[0].getHeight();
            String[] bonusNames = {"", " " + BaseCanvas.texts[66], " " + BaseCanvas.texts[67], " " + BaseCanvas.texts[68]};
            String scoreStr = " " + points + " " + BaseCanvas.texts[65];
            int barColor = 0x3A3A3A;
            g.setColor(barColor);
            g.fillRect(0, scrY, screen.fonts[0].measure(scoreStr), timer * 2);
            // A type without a name of its own shows the popup with the empty name of entry 0.
            screen.fonts[0].draw(g, bonusNames[kind > 0 && kind < bonusNames.length ? kind : 0], 3, scrY, 0);
            screen.fonts[0].draw(g, scoreStr, 3, scrY + lineHeight, 0);
        }
        BaseCanvas.resetClip(g);
    }

    /**
     * Each bucket is cut down to whole hundreds, multiplied by a weight running from 650 for
     * bucket 0 to 200 for bucket 9, and divided by 10000. For example, 12345 in bucket 0 gives 123
     * * 650 / 10000 = 7.
     */
    public final int total() {
        int i = 0;
        for (int j = 0; j < scoreBuckets.length; j++) {
            int perc = 650 - 50 * j;
            i += (scoreBuckets[j] / 100 * perc) / 10000;
        }

        return i;
    }
}
