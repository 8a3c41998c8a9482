/*
 * Walks R's nested classes by reflection and checks that every static int constant whose id the
 * built resource table knows resolves back to the same type and entry name. A lower bound on the
 * count of checked constants keeps the test from passing when almost nothing matched.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * R.java is written by hand and the resources are compiled by aapt: every R constant whose id is in
 * the built table must name that same resource.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyBuiltIdIsTheResourceRNames() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Styleable arrays are not int fields, and all of R.styleable is skipped because
                // its ints are indexes into those arrays rather than resource ids.
                if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers()) || type == R.styleable.class) {
                    continue;
                }
                int id = field.getInt(null);
                String name;
                try {
                    name = resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id);
                } catch (Resources.NotFoundException absent) {
                    continue;
                }
                assertEquals("R." + type.getSimpleName() + "." + field.getName(),
                        type.getSimpleName() + "/" + field.getName(), name.replace('.', '_'));
                found++;
            }
        }
        // Requiring more than 300 matches stops the loop from passing because nearly every id was
        // skipped.
        assertTrue("only " + found + " R constants are in the built table", found > 300);
    }
}
