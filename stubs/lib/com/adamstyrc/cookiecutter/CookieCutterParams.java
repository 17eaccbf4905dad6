// Stand-in for cookie-cutter's CookieCutterParams, under the obfuscated member names the code
// calls: b() is the cutter circle's radius in pixels, a(int) sets it.
package com.adamstyrc.cookiecutter;

public class CookieCutterParams {

    private int circleRadius;

    CookieCutterParams(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public int b() {
        return circleRadius;
    }

    public void a(int radius) {
        circleRadius = radius;
    }
}
