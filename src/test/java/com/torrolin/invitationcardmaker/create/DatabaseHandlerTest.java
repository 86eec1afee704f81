package com.torrolin.invitationcardmaker.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.msl.demo.view.Sticker;
import com.msl.textmodule.TextElement;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.PathItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Exercises DatabaseHandler on Robolectric against the bundled design asset imported on first run.
 * Each test builds a handler from the app context after setting the screen size, so counts start
 * from the import: 3 FREESTYLE designs, 18 TEMPLATE designs, and the nine categories. The tests
 * cover scaling to the screen, listing by type and order, the path lists that report files outside
 * app storage until updated, inserting and deleting designs with their layers, and
 * insertEventDetails, which turns the chosen category's designs into SAMPLE copies filled with
 * event values.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * Compared as sets, so the order in which getCategories returns them does not matter.
     */
    private static final List<String> CARD_TYPES = Arrays.asList("Valentine's Day", "Barbeque",
            "Birthday", "Party", "Wedding", "Baby Shower", "Potluck", "Housewarming", "New Year");
    /**
     * A path outside the app's external files directory. The path lists report it until it is
     * replaced by a path under that directory.
     */
    private static final String OLD_PATH = "/storage/emulated/0/DCIM/.Invitation Card Maker/thumb_1.png";

    private Context context;
    private DatabaseHandler db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The bundled designs are drawn in a 1080x1440 (3:4) frame; this screen fits it unscaled.
        AppUtils.screenWidth = 1080;
        // Set before fromContext, because the first-run import scales the stored coordinates to
        // these static dimensions.
        AppUtils.screenHeight = 1920;
        db = DatabaseHandler.fromContext(context);
    }

    // --- first run: the bundled asset is imported ---

    @Test
    public void firstRunImportsFreeDesignsTemplatesAndCategories() {
        // Counts come straight from the asset: 3 free designs, 18 templates, and 5 text layers on
        // the first template.
        assertEquals(3, db.getTemplatesByType("FREESTYLE").size());
        assertEquals(18, db.getTemplatesByType("TEMPLATE").size());
        assertEquals(new HashSet<>(CARD_TYPES), new HashSet<>(db.getCategories()));
        Template template = db.getTemplatesByType("TEMPLATE").get(0);
        assertEquals(5, db.getTextInfos(template.getTemplateId()).size());
    }

    @Test
    public void firstRunScalesDesignsToTheScreen() {
        // A second handler, built after the screen shrinks to half width, must return coordinates
        // scaled by 540/1080 = 0.5.
        AppUtils.screenWidth = 540;
        AppUtils.screenHeight = 960;
        DatabaseHandler small = DatabaseHandler.fromContext(context);
        Template template = small.getTemplatesByType("FREESTYLE").get(0);
        TextElement first = small.getTextInfos(template.getTemplateId()).get(0);
        assertEquals(540, template.getScreenWidth());
        // The bundled free design's first text box is at (90, 300), 900 x 240.
        assertEquals(45f, first.getPosX(), 0.01f);
        // 300 × 0.5 = 150, just as 90 × 0.5 gives the 45 above.
        assertEquals(150f, first.getPosY(), 0.01f);
        // Widths scale by the same factor: 900 × 0.5 = 450.
        assertEquals(450, first.getWidth());
    }

    // --- lists by type and order ---

    @Test
    public void listsByTypeAscendingAndOrderedDescending() {
        // The plain lookup returns ids in ascending order; sorting a copy and comparing it proves
        // this.
        List<Integer> asc = ids(db.getTemplatesByType("TEMPLATE"));
        List<Integer> desc = ids(db.getTemplatesByTypeOrdered("TEMPLATE", "DESC"));
        List<Integer> sorted = new ArrayList<>(asc);
        sorted.sort(null);
        assertEquals(sorted, asc);
        // Reverses the sorted copy, so the DESC call must give exactly the opposite order.
        sorted.sort((a, b) -> b - a);
        assertEquals(sorted, desc);
        // RANDOM may return any order, so only the set of ids is compared.
        assertEquals(new HashSet<>(asc), new HashSet<>(ids(db.getTemplatesByTypeOrdered("TEMPLATE", "RANDOM"))));
        // The bundled asset has no USER designs, so an ordered lookup of that type is empty.
        assertEquals(0, db.getTemplatesByTypeOrdered("USER", "DESC").size());
    }

    // --- migration path lists ---

    @Test
    public void bundledDesignsNeedNoMigration() {
        // Bundled rows hold no paths that need moving, so all three lists start empty.
        assertEquals(0, db.getThumbPaths().size());
        assertEquals(0, db.getTemplateTempPaths().size());
        assertEquals(0, db.getStickerPaths().size());
    }

    @Test
    public void eachOldPathIsListedUntilMoved() {
        Template template = userTemplate();
        template.setThumbUri(OLD_PATH);
        template.setTempPath(OLD_PATH);
        // insertTemplate returns the new row id as a long; the casts here assume it fits in an
        // int.
        int id = (int) db.insertTemplate(template);
        db.insertComponent(sticker(id, OLD_PATH));

        // Each list item carries the row id, the stored path, and a source telling which table and
        // column the path came from.
        ArrayList<PathItem> paths = db.getThumbPaths();
        assertEquals(1, paths.size());
        assertEquals(id, paths.get(0).getId());
        assertEquals(OLD_PATH, paths.get(0).getPath());
        assertEquals(PathItem.PathSource.TEMPLATE_INFO_THUMB, paths.get(0).getSource());
        assertEquals(PathItem.PathSource.TEMPLATE_INFO_TEMP_PATH, db.getTemplateTempPaths().get(0).getSource());
        // paths is reused here for the sticker list, so paths.get(0).getId() at the update below
        // is the component row's id, not the template's.
        paths = db.getStickerPaths();
        assertEquals(PathItem.PathSource.COMPONENT_INFO_STICKER_PATH, paths.get(0).getSource());

        // Each update returns true when a row was changed, and moves the path under
        // getExternalFilesDir(null)/Pictures.
        assertTrue(db.updateTemplateThumbPath(appPath("Thumbnail/thumb_1.png"), id));
        assertTrue(db.updateTemplateTempPath(appPath("Background/thumb_1.png"), id));
        assertTrue(db.updateComponentStickerPath(appPath("Sticker/s.png"), paths.get(0).getId()));
        // Paths inside the app's own storage are not listed, so all three lists are empty again
        // after the updates.
        assertEquals(0, db.getThumbPaths().size());
        assertEquals(0, db.getTemplateTempPaths().size());
        assertEquals(0, db.getStickerPaths().size());
    }

    @Test
    public void clearedPathIsNotListedAndUnknownRowIsNotUpdated() {
        Template template = userTemplate();
        template.setThumbUri(OLD_PATH);
        int id = (int) db.insertTemplate(template);
        // An empty path counts as cleared: the row is updated, but the thumb list no longer
        // reports it.
        assertTrue(db.updateTemplateThumbPath("", id));
        assertEquals(0, db.getThumbPaths().size());
        // No row has id 9999, so nothing changes and the update reports false.
        assertFalse(db.updateTemplateThumbPath(OLD_PATH, 9999));
    }

    // --- insert and delete ---

    @Test
    public void insertedDesignIsStoredWithItsLayers() {
        // userTemplate fills every column, so the insert stores a complete USER row.
        int id = (int) db.insertTemplate(userTemplate());
        db.insertText(text(id, "Hello"));
        db.insertComponent(sticker(id, ""));

        assertEquals(1, db.countTemplatesByType("USER"));
        // Reads back a field that the helper set, proving the stored row matches the one inserted.
        assertEquals("Color", db.getTemplate(id).getProfileType());
        assertEquals("Hello", db.getTextInfos(id).get(0).getText());
        assertEquals(1, db.getComponents(id, "STICKER").size());
    }

    @Test
    public void deleteTemplateRemovesItsLayers() {
        int id = (int) db.insertTemplate(userTemplate());
        db.insertText(text(id, "Hello"));
        db.insertComponent(sticker(id, ""));

        // Deleting the template also removes its text and sticker rows, so both layer lookups for
        // the id come back empty.
        assertTrue(db.deleteTemplate(id));
        assertEquals(0, db.countTemplatesByType("USER"));
        assertEquals(0, db.getTextInfos(id).size());
        assertEquals(0, db.getComponents(id, "STICKER").size());
    }

    @Test
    public void deleteByTypeKeepsOtherTypes() {
        db.insertTemplate(userTemplate());
        // Deletes all three FREESTYLE designs; the USER row and the 18 templates stay.
        assertTrue(db.deleteTemplatesByType("FREESTYLE"));
        assertEquals(0, db.countTemplatesByType("FREESTYLE"));
        assertEquals(1, db.countTemplatesByType("USER"));
        assertEquals(18, db.countTemplatesByType("TEMPLATE"));
    }

    // --- insertEventDetails: the designer's SAMPLE designs ---

    @Test
    public void eventMakesSamplesFromTheChosenTypeOnly() {
        // The arguments are the category, an empty string, two names, date, time and place; this
        // Birthday event uses only one name.
        long id = db.insertEventDetails("Birthday", "", "Ann", "", "May 5", "7 PM", "Town Hall");

        // A nonzero id means samples were made; it is the row id of a SAMPLE design.
        assertNotEquals(0, id);
        assertEquals("SAMPLE", db.getTemplate((int) id).getType());
        ArrayList<Template> samples = db.getTemplatesByType("SAMPLE");
        // The two samples are copies of the Birthday designs. Their background keys equal those of
        // the designs that TEMPLATE_IDENTIFIER links to Birthday.
        assertEquals(2, samples.size());
        assertEquals(backgrounds(templatesOf("Birthday")), backgrounds(samples));
    }

    @Test
    public void eventValuesReplaceThePlaceholders() {
        db.insertEventDetails("Wedding", "", "Ann", "Bob", "May 5", "7 PM", "Town Hall");

        List<String> texts = sampleTexts();
        assertTrue(texts.contains("Wedding"));
        // With two names given, they are joined with " & ".
        assertTrue(texts.contains("Ann & Bob"));
        // Date and time are joined into one text with ", ".
        assertTrue(texts.contains("May 5, 7 PM"));
        assertTrue(texts.contains("Town Hall"));
        for (String text : texts) {
            // No text keeps a brace, so every placeholder in the copied texts was filled in.
            assertFalse(text, text.contains("{"));
        }
    }

    @Test
    public void newEventReplacesThePreviousSamples() {
        db.insertEventDetails("Birthday", "", "Ann", "", "May 5", "7 PM", "Town Hall");
        // A second event makes its samples from Potluck and removes the Birthday samples.
        db.insertEventDetails("Potluck", "", "Cy", "", "June 1", "6 PM", "Park");

        // Still 2, not 4: the old samples are removed before the new ones are added.
        assertEquals(2, db.countTemplatesByType("SAMPLE"));
        assertEquals(backgrounds(templatesOf("Potluck")), backgrounds(db.getTemplatesByType("SAMPLE")));
        List<String> texts = sampleTexts();
        // All text layers of the two new samples together number 10; none of the first event's
        // texts remain.
        assertEquals(10, texts.size());
        assertTrue(texts.contains("Hosted by Cy"));
        assertFalse(texts.contains("Hosted by Ann"));
        // Samples are copies, so the 18 bundled templates remain after two events.
        assertEquals(18, db.countTemplatesByType("TEMPLATE"));
    }

    @Test
    public void typeWithoutDesignsGivesZero() {
        db.insertEventDetails("Birthday", "", "Ann", "", "May 5", "7 PM", "Town Hall");
        // Graduation is not a bundled category, so no sample is made and the call returns 0.
        assertEquals(0, db.insertEventDetails("Graduation", "", "Ann", "", "May 5", "7 PM", "Hall"));
        // The earlier Birthday samples are gone too, so a category without designs still clears
        // the previous samples.
        assertEquals(0, db.countTemplatesByType("SAMPLE"));
    }

    // --- helpers ---

    private String appPath(String name) {
        // Builds a path under the app's external files directory, the kind that the path lists
        // stop reporting.
        return context.getExternalFilesDir(null).getPath() + "/Pictures/" + name;
    }

    private static List<Integer> ids(List<Template> templates) {
        List<Integer> ids = new ArrayList<>();
        for (Template template : templates) {
            ids.add(template.getTemplateId());
        }
        return ids;
    }

    private ArrayList<Template> templatesOf(String cardType) {
        ArrayList<Template> templates = new ArrayList<>();
        // Reads the category link table directly, because the handler's shown API gives no lookup
        // by category.
        android.database.Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT TEMPLATE_ID FROM TEMPLATE_IDENTIFIER WHERE CATEGORY = ?", new String[] { cardType });
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        // The cursor is closed before getTemplate runs, so only one cursor is open at a time.
        cursor.close();
        for (int id : ids) {
            templates.add(db.getTemplate(id));
        }
        return templates;
    }

    /**
     * Describes each design by profile, frame and color but not id, because the sample copies get
     * new ids.
     */
    private static Set<String> backgrounds(List<Template> templates) {
        Set<String> set = new HashSet<>();
        for (Template template : templates) {
            set.add(template.getProfileType() + "/" + template.getFrameName() + "/" + template.getTempColor());
        }
        return set;
    }

    private List<String> sampleTexts() {
        List<String> texts = new ArrayList<>();
        for (Template template : db.getTemplatesByType("SAMPLE")) {
            for (TextElement textElement : db.getTextInfos(template.getTemplateId())) {
                texts.add(textElement.getText());
            }
        }
        return texts;
    }

    /**
     * Every text column is set, with empty strings where a value is not needed, so inserts need
     * not deal with nulls.
     */
    private static Template userTemplate() {
        Template template = new Template();
        template.setThumbUri("");
        template.setFrameName("");
        template.setRatio("3:4");
        template.setProfileType("Color");
        template.setSeekValue("0");
        template.setType("USER");
        template.setTempPath("");
        template.setTempColor("FFFFFF");
        template.setOverlayName("");
        return template;
    }

    private static TextElement text(int templateId, String text) {
        TextElement textElement = new TextElement();
        textElement.setTemplateId(templateId);
        textElement.setText(text);
        textElement.setFontName("default");
        textElement.setBgDrawable("0");
        textElement.setType("TEXT");
        textElement.setFieldTwo("0,0");
        return textElement;
    }

    /**
     * The path is passed in: the migration test gives OLD_PATH, and the other tests give an empty
     * path that is never listed.
     */
    private static Sticker sticker(int templateId, String path) {
        Sticker sticker = new Sticker();
        sticker.setTemplateId(templateId);
        sticker.setType("STICKER");
        sticker.setResId("");
        sticker.setStickerPath(path);
        sticker.setColorType("");
        sticker.setFieldTwo("0,0");
        return sticker;
    }
}
