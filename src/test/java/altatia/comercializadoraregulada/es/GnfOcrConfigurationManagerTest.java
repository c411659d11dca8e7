/*
 * Checks that GnfOcrConfigurationManager reads the OCR thresholds from the application's manifest
 * meta-data. The first test expects the values configured in the manifest. The second edits and
 * reinstalls the package's meta-data to show that changed values are read and that a removed key
 * falls back to a default.
 */
package altatia.comercializadoraregulada.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalrilin.gnfocr.GnfOcrConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GnfOcrConfigurationManagerTest {

    @Test
    public void readsTheManifestMetaData() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(0.75F, GnfOcrConfigurationManager.getMinAverageConfidence(context), 0);
        // Compared as a float, while the second test stores this key as an int.
        assertEquals(4F, GnfOcrConfigurationManager.getMinFramesWithReading(context), 0);
        assertEquals(0.7F, GnfOcrConfigurationManager.getRatioVoting(context), 0);
        assertEquals(5F, GnfOcrConfigurationManager.getVotingThresold(context), 0);
        assertEquals(50F, GnfOcrConfigurationManager.getBoredomThresold(context), 0);
        assertFalse(GnfOcrConfigurationManager.getChecked(context));
    }

    @Test
    public void otherValuesAreReadAndMissingOnesDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        info.applicationInfo.metaData.putInt("min_frames_with_reading", 9);
        info.applicationInfo.metaData.putBoolean("checked", true);
        info.applicationInfo.metaData.remove("ratio_voting");
        // Reinstalling the edited PackageInfo makes the package manager return it for the reads
        // that follow.
        shadowOf(context.getPackageManager()).installPackage(info);

        assertEquals(9F, GnfOcrConfigurationManager.getMinFramesWithReading(context), 0);
        assertTrue(GnfOcrConfigurationManager.getChecked(context));
        // The default for a missing ratio_voting equals the manifest's value, 0.7, so this shows
        // only that the read does not fail.
        assertEquals(0.7F, GnfOcrConfigurationManager.getRatioVoting(context), 0);
    }
}
