package com.miterio.idexpert;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.PermissionActivity;
import com.miterio.idexpert.controller.RegisterActivity;
import com.miterio.idexpert.controller.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartLeadsFromSplashToConsent() {
        List<Class<?>> screens = new ArrayList<>();
        for (Activity screen : AppStart.launch()) screens.add(screen.getClass());
        assertEquals(List.of(SplashActivity.class, MainActivity.class, RegisterActivity.class, PermissionActivity.class), screens);
    }
}
