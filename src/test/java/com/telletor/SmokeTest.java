package com.telletor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        final MainActivity a = Device.start();
        Device.answerLogin(a, true);
        Device.waitFor(new Callable<Boolean>() { public Boolean call() { return a.arrayOfAudio.size() > 0 && a.sPref.contains("ownerId"); } });
        System.out.println("TITLE " + a.getTitle() + " rows " + a.arrayOfAudio.size());
        System.out.println("PREFS " + a.sPref.getAll());
    }
}
