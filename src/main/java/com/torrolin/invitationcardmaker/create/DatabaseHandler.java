/*
 * Stores invitation designs in SQLite: template rows in TEMPLATES, their stickers in
 * COMPONENT_INFO, their texts in TEXT_INFO and category tags in TEMPLATE_IDENTIFIER, all joined by
 * TEMPLATE_ID. When the database is first created, and on upgrade from version 1, a bundled
 * database asset is copied to a temporary file and attached. Its designs are then inserted again
 * with new ids, and their positions and sizes are rescaled for this screen. Callers get instances
 * through fromContext, which must run first because it sets the shared database path that the
 * constructor reads. Most public methods open the database, run one query or write, and close it
 * again, so insertEventDetails reads all its ids and closes its cursor before calling them; the
 * *Row methods take an already open database so they can join the import transaction.
 */
package com.torrolin.invitationcardmaker.create;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.msl.demo.view.Sticker;
import com.msl.textmodule.TextElement;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.PathItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Used for asset access, database paths, the scanner broadcast and toasts, including from
	 * inside onCreate and onUpgrade.
	 */
	private Context context;
	/**
	 * Used as the name of the on-device database file and, with ".db" appended, as the name of the
	 * bundled asset that seeds it.
	 */
	private static final String DATABASE_NAME = "INVITATIONMAKER_DB";
	/**
	 * Opening a file stored at an older version makes the helper call onUpgrade; only an old
	 * version of 1 gets any handling there.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Static, so every instance shares it. fromContext sets it to the absolute file path before
	 * construction, and generateTemplates passes the same value to native code; the last
	 * fromContext call decides it for all instances.
	 */
	private static String dbPath = "";

	/**
	 * Use this instead of the constructor: it resolves the path first, because the constructor's
	 * super call reads dbPath at that moment.
	 */
	public static DatabaseHandler fromContext(Context context) {
		dbPath = context.getDatabasePath(DATABASE_NAME).getPath();
		return new DatabaseHandler(context);
	}

	/**
	 * Passes dbPath rather than a bare name to the helper, so the file opened is whatever path
	 * fromContext set last; no cursor factory is used.
	 */
	public DatabaseHandler(Context context) {
		super(context, dbPath, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Called once, inside the helper's own transaction, when no database file exists. It creates
	 * the five tables and then seeds them from the bundled asset. The temporary copy is deleted
	 * only when the import reports success; on failure it is left on disk.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// TEMPLATE_ID INTEGER PRIMARY KEY is the rowid, so an insert that omits it gets the next
		// free id. Several numeric values live in TEXT columns and are read back with getInt or
		// getFloat.
		db.execSQL("CREATE TABLE TEMPLATES(TEMPLATE_ID INTEGER PRIMARY KEY,THUMB_URI TEXT,FRAME_NAME TEXT,RATIO TEXT,PROFILE_TYPE TEXT,SEEK_VALUE TEXT,TYPE TEXT,TEMP_PATH TEXT,TEMP_COLOR TEXT,OVERLAY_NAME TEXT,OVERLAY_OPACITY TEXT,OVERLAY_BLUR TEXT,DISPLAY_SEQ INTEGER,SCREEN_WIDTH INTEGER,SCREEN_HEIGHT INTEGER)");
		// TEMPLATE_ID here is a TEXT column holding the owning template's id, which is why the
		// queries on this table compare it as a quoted string. WIDHT is spelled exactly as every
		// insert and query uses it.
		db.execSQL("CREATE TABLE TEXT_INFO(TEXT_ID INTEGER PRIMARY KEY,TEMPLATE_ID TEXT,TEXT TEXT,FONT_NAME TEXT,TEXT_COLOR TEXT,TEXT_ALPHA TEXT,SHADOW_COLOR TEXT,SHADOW_PROG TEXT,BG_DRAWABLE TEXT,BG_COLOR TEXT,BG_ALPHA TEXT,POS_X TEXT,POS_Y TEXT,WIDHT TEXT,HEIGHT TEXT,ROTATION TEXT,TYPE TEXT,ORDER_ TEXT,XROTATEPROG TEXT,YROTATEPROG TEXT,ZROTATEPROG TEXT,CURVEPROG TEXT,FIELD_ONE TEXT,FIELD_TWO TEXT,FIELD_THREE TEXT,FIELD_FOUR TEXT)");
		db.execSQL("CREATE TABLE COMPONENT_INFO(COMP_ID INTEGER PRIMARY KEY,TEMPLATE_ID TEXT,POS_X TEXT,POS_Y TEXT,WIDHT TEXT,HEIGHT TEXT,ROTATION TEXT,Y_ROTATION TEXT,RES_ID TEXT,TYPE TEXT,ORDER_ TEXT,STC_COLOR TEXT,STC_OPACITY TEXT,XROTATEPROG TEXT,YROTATEPROG TEXT,ZROTATEPROG TEXT,STC_SCALE TEXT,STKR_PATH TEXT,COLORTYPE TEXT,STC_HUE TEXT,FIELD_ONE TEXT,FIELD_TWO TEXT,FIELD_THREE TEXT,FIELD_FOUR TEXT)");
		db.execSQL("CREATE TABLE FONTSMASTER (id INTEGER PRIMARY KEY, FontNameInRES TEXT, TopPadding TEXT, BottomPadding TEXT)");
		// One template id may appear under several categories, and a category groups many
		// templates; getCategories and insertEventDetails read these rows.
		db.execSQL("CREATE TABLE TEMPLATE_IDENTIFIER (ID INTEGER PRIMARY KEY, TEMPLATE_ID INTEGER, CATEGORY TEXT)");

		Log.i("testing", "Database Created");

		// The asset must first exist as a real file because ATTACH DATABASE takes a file path and
		// cannot read an asset stream.
		String tempDbPath = copyTempDatabase();
		if (tempDbPath != null && importTemplates(db, tempDbPath)) {
			Log.i("testing", "temp Database deleted");
			deleteFile(tempDbPath);
		}

		Log.i("testing", "Database Transfered");

	}

	/**
	 * Streams the asset into Temp.db in the app's databases directory, 2 KB at a time;
	 * FileOutputStream truncates any Temp.db left from an earlier run. Returns the file's path, or
	 * null if any step throws.
	 */
	private String copyTempDatabase() {
		try {
			InputStream input = context.getAssets().open(
					DATABASE_NAME + ".db");
			String tempDbPath = context.getDatabasePath("Temp.db").getPath();
			File tempFile = new File(tempDbPath);
			if (!tempFile.exists())
				tempFile.createNewFile();
			OutputStream output = new FileOutputStream(tempFile);

			byte[] buffer = new byte[2048];
			int copied = 0;
			// read returns -1 at the end of the stream, which ends the loop; every positive count
			// is written in full.
			while ((copied = input.read(buffer)) > 0) {
				output.write(buffer, 0, copied);
			}
			output.flush();
			output.close();
			input.close();
			return tempDbPath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Bundled designs (every type except USER) and all category rows are removed, then the asset
	 * is imported again. User-made designs therefore keep their rows, while the bundled ones come
	 * back with fresh ids. The import is skipped if the deletion threw, and any other old version
	 * falls through with no change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("dbtesting", "onUpgrade called.");
		if (oldVersion == 1) {
			if (deleteTemplatesExceptType("USER", db)) {
				String tempDbPath = copyTempDatabase();
				if (tempDbPath != null && importTemplates(db, tempDbPath)) {
					deleteFile(tempDbPath);
				}
			}
		}
	}

	/**
	 * Reads every template from the attached copy and inserts a rescaled template row, then its
	 * components and texts pointed at the new id. Old-to-new ids are collected in templateIdMap so
	 * the category rows, copied last, point at the new templates. Returns true only after every
	 * step has run and the copy has been detached, and false if an SQLException is caught.
	 */
	private boolean importTemplates(SQLiteDatabase db, String tempDbPath) {
		try {
			// ATTACH cannot run inside a transaction, so the open one is ended first
			db.setTransactionSuccessful();
			db.endTransaction();
			// TEMP1 is the schema name that every query below uses to read the copy, while
			// unqualified table names in the inserts go to the main database.
			String attachQuery = "ATTACH DATABASE '" + tempDbPath + "' AS TEMP1";
			db.execSQL(attachQuery);
			// Reopened at once so that the inserts for the whole import run in one transaction
			// instead of committing one by one.
			db.beginTransaction();
			try {
				// With DESC, the highest bundled id is inserted first, so the new ids rise in the
				// reverse of the bundled order.
				String query = "SELECT  * FROM TEMP1.TEMPLATES ORDER BY TEMPLATE_ID DESC;";
				Cursor cursor = db.rawQuery(query, null);
				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {
					do {
						Template template = new Template();

						template.setTemplateId(cursor.getInt(0));
						template.setThumbUri(cursor.getString(1));
						template.setFrameName(cursor.getString(2));
						template.setRatio(cursor.getString(3));
						template.setProfileType(cursor.getString(4));
						template.setSeekValue(cursor.getString(5));
						
						template.setType(cursor.getString(6));
						template.setTempPath(cursor.getString(7));
						template.setTempColor(cursor.getString(8));

						template.setOverlayName(cursor.getString(9));
						template.setOverlayOpacity(cursor.getInt(10));
						
						template.setOverlayBlur(cursor.getInt(11));
						template.setDisplaySeq(cursor.getInt(12));
						template.setScreenWidth(cursor.getInt(13));
						template.setScreenHeight(cursor.getInt(14));

						
						// Ratio is stored as "w:h"; for example "9:16" yields 9 and 16.
						String[] ratios = template.getRatio().split(":");
						
						int widthRatio = Integer.parseInt(ratios[0]);
						int heightRatio = Integer.parseInt(ratios[1]);
						// These are the screen width and height the bundled design was laid out
						// on, read from the cursor because the template's own values are replaced
						// just below.
						int frameWidth = cursor.getInt(13);
						int frameHeight = cursor.getInt(14);
						
						// Two factors come back: index 0 scales x values and widths, index 1
						// scales y values and heights. Every position and size copied below is
						// multiplied by them.
						float[] bitmapscale = AppUtils.calculateScale(context, widthRatio, heightRatio, frameWidth, frameHeight);
						float widthScale = bitmapscale[0];
						float heightScale = bitmapscale[1];
						
						// The stored screen size becomes this device's size from AppUtils, so it
						// matches the values that were just rescaled.
						template.setScreenWidth(AppUtils.screenWidth);
						template.setScreenHeight(AppUtils.screenHeight);
						
						// SEEK_VALUE scales with width only, and the cast truncates: "21" with
						// widthScale 1.5 gives 31.5, stored as "31".
						int seekValue = (int) (Integer.parseInt(cursor.getString(5)) * widthScale);
						template.setSeekValue(String.valueOf(seekValue));
						
						// The returned rowid is the template's new id; the bundled id is not kept
						// in the new row.
						long templateId = insertTemplateRow(template, db);
						// Keyed by the bundled id, so the TEMPLATE_IDENTIFIER copy at the end can
						// look up each new id.
						templateIdMap.put(cursor.getInt(0), (int) templateId);

						// template.getTemplateId still returns the bundled id, because
						// insertTemplateRow does not change the object, so this query finds the
						// bundled children.
						String componentQuery = "SELECT * FROM TEMP1.COMPONENT_INFO WHERE TEMPLATE_ID="
								+ template.getTemplateId();
						Cursor componentCursor = db
								.rawQuery(componentQuery, null);
						if (componentCursor != null
								&& componentCursor.getCount() > 0
								&& componentCursor.moveToFirst()) {
							do {
								// Every column except position, size and FIELD_TWO is copied as
								// stored; those three are scaled below.
								Sticker stickerModel = new Sticker();
								stickerModel.setCompId(componentCursor.getInt(0));
								stickerModel.setTemplateId(componentCursor.getInt(1));
								stickerModel.setRotation(componentCursor.getFloat(6));
								stickerModel.setYRotation(componentCursor.getFloat(7));
								stickerModel.setResId(componentCursor.getString(8));
								stickerModel.setType(componentCursor.getString(9));
								stickerModel.setOrder(componentCursor.getInt(10));
								stickerModel.setStcColor(componentCursor.getInt(11));
								stickerModel.setStcOpacity(componentCursor.getInt(12));
								stickerModel.setXRotateProg(componentCursor.getInt(13));
								stickerModel.setYRotateProg(componentCursor.getInt(14));
								stickerModel.setZRotateProg(componentCursor.getInt(15));
								stickerModel.setStcScale(componentCursor.getInt(16));
								stickerModel.setStickerPath(componentCursor.getString(17));
								stickerModel.setColorType(componentCursor.getString(18));
								stickerModel.setStcHue(componentCursor.getInt(19));
								stickerModel.setFieldOne(componentCursor.getInt(20));
								stickerModel.setFieldThree(componentCursor.getString(22));
								stickerModel.setFieldFour(componentCursor.getString(23));
								
								// x uses widthScale and y uses heightScale: (100, 200) with
								// factors 1.5 and 2 becomes (150, 400).
								float xVal = componentCursor.getFloat(2);
								float yVal = componentCursor.getFloat(3);
								float newXVal = xVal * widthScale;
								float newYVal = yVal * heightScale;
								stickerModel.setPosX(newXVal);
								stickerModel.setPosY(newYVal);
								
								int widthVal = componentCursor.getInt(4);
								int heightVal = componentCursor.getInt(5);
								// The cast truncates toward zero: a width of 75 at 1.5 gives
								// 112.5, stored as 112.
								int newWidthVal = (int) (widthVal * widthScale);
								int newHeightVal = (int) (heightVal * heightScale);
								stickerModel.setWidth(newWidthVal);
								stickerModel.setHeight(newHeightVal);
								
								// FIELD_TWO holds an "x,y" pair that is scaled like a position:
								// "40,60" with factors 1.5 and 2 becomes "60,120". A part that
								// fails to parse stays 0.
								String[] xyPos = componentCursor.getString(21).split(",");
								int compXVal = 0, compYVal = 0;
								try {
									compXVal = Integer.parseInt(xyPos[0]);
									compYVal = Integer.parseInt(xyPos[1]);
								} catch (NumberFormatException e) {
								}
								int newCompXVal = (int) (compXVal * widthScale);
								int newCompYVal = (int) (compYVal * heightScale);
								stickerModel.setFieldTwo(String.valueOf(newCompXVal) + "," + String.valueOf(newCompYVal));
								
								// Replaces the bundled template id read from column 1, so the
								// copied component belongs to the new template.
								stickerModel.setTemplateId((int) templateId);
								insertComponentRow(stickerModel, db);
							} while (componentCursor.moveToNext());
						}
						if (componentCursor != null)
							componentCursor.close();

						// Quoted because TEXT_INFO.TEMPLATE_ID is a TEXT column; the value is
						// still the bundled id.
						String textQuery = "SELECT * FROM TEMP1.TEXT_INFO WHERE TEMPLATE_ID='"
								+ template.getTemplateId() + "'";
						Cursor textCursor = db.rawQuery(textQuery,
								null);
						if (textCursor != null && textCursor.getCount() > 0
								&& textCursor.moveToFirst()) {
							do {
								// As with components, every column is copied as stored first;
								// position, size and FIELD_TWO are overwritten below.
								TextElement textElement = new TextElement();
								textElement.setTextId(textCursor.getInt(0));
								textElement.setTemplateId(textCursor.getInt(1));
								textElement.setText(textCursor.getString(2));
								textElement.setFontName(textCursor.getString(3));
								textElement.setTextColor(textCursor.getInt(4));
								textElement.setTextAlpha(textCursor.getInt(5));
								textElement.setShadowColor(textCursor.getInt(6));
								textElement.setShadowProg(textCursor.getInt(7));
								textElement.setBgDrawable(textCursor.getString(8));
								textElement.setBgColor(textCursor.getInt(9));
								textElement.setBgAlpha(textCursor.getInt(10));
								textElement.setPosX(textCursor.getFloat(11));
								textElement.setPosY(textCursor.getFloat(12));
								textElement.setWidth(textCursor.getInt(13));
								textElement.setHeight(textCursor.getInt(14));
								textElement.setRotation(textCursor.getFloat(15));
								textElement.setType(textCursor.getString(16));
								textElement.setOrder(textCursor.getInt(17));
								textElement.setXRotateProg(textCursor.getInt(18));
								textElement.setYRotateProg(textCursor.getInt(19));
								textElement.setZRotateProg(textCursor.getInt(20));
								textElement.setCurveProg(textCursor.getInt(21));
								textElement.setFieldOne(textCursor.getInt(22));
								textElement.setFieldThree(textCursor.getString(24));
								textElement.setFieldFour(textCursor.getString(25));
								
								// FIELD_ONE is used as a padding around the text box: the box
								// moves out by the padding and grows by it on each side. With x
								// 100, width 200, padding 10 and widthScale 1.5, x becomes (100 −
								// 10) × 1.5 = 135 and width (200 + 20) × 1.5 = 330.
								int boxPadding = textCursor.getInt(22);
								float xVal = textCursor.getFloat(11);
								float yVal = textCursor.getFloat(12);
								float newXval = (xVal - boxPadding) * widthScale;
								float newYval = (yVal- boxPadding) * heightScale;
								textElement.setPosX(newXval);
								textElement.setPosY(newYval);
								
								int widthVal = textCursor.getInt(13) + (boxPadding * 2);
								int heightVal = textCursor.getInt(14) + (boxPadding * 2);
								int newWidthVal = (int) (widthVal * widthScale);
								int newHeightVal = (int) (heightVal * heightScale);
								textElement.setWidth(newWidthVal);
								textElement.setHeight(newHeightVal);
								
								
								// Same "x,y" scaling as for components, with values that fail to
								// parse left at 0.
								String[] xyPos = textCursor.getString(23).split(",");
								
								int compXVal = 0, compYVal = 0;
								try {
									compXVal = Integer.parseInt(xyPos[0]);
									compYVal = Integer.parseInt(xyPos[1]);
								} catch (NumberFormatException e) {
								}
								int newCompXVal = (int) (compXVal * widthScale);
								int newCompYVal = (int) (compYVal * heightScale);
								textElement.setFieldTwo(String.valueOf(newCompXVal) + "," + String.valueOf(newCompYVal));
								
								// Points the new text row at the new template before it is
								// inserted.
								textElement.setTemplateId((int) templateId);
								insertTextRow(textElement, db);
							} while (textCursor.moveToNext());
						}
						if (textCursor != null)
							textCursor.close();
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
				
				// Copied only after all templates so templateIdMap already holds every old id that
				// these rows can refer to.
				String identifierQuery = "SELECT  * FROM TEMP1.TEMPLATE_IDENTIFIER";
				Cursor identifierCursor = db.rawQuery(identifierQuery, null);
				if (identifierCursor != null && identifierCursor.getCount() > 0
						&& identifierCursor.moveToFirst()) {
					do {
						ContentValues values = new ContentValues();
						// Stores the new id looked up from the bundled id in column 1, not the
						// bundled id itself.
						values.put("TEMPLATE_ID",
								templateIdMap
										.get(identifierCursor.getInt(1)));
						values.put("CATEGORY", identifierCursor.getString(2));
						db.insert("TEMPLATE_IDENTIFIER", null, values);
					} while (identifierCursor.moveToNext());
				}
				if (identifierCursor != null)
					identifierCursor.close();

				// Commits the import and ends the transaction so DETACH can run outside one. A new
				// transaction is then begun because the helper ends the transaction it started
				// once onCreate or onUpgrade returns.
				db.setTransactionSuccessful();
				db.endTransaction();
				String detachQuery = "DETACH DATABASE TEMP1;";
				db.execSQL(detachQuery);
				db.beginTransaction();
				return true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Bundled TEMPLATE_ID to new row id, filled during importTemplates. It is an instance field
	 * that is never cleared, so entries from an earlier import on the same instance remain.
	 */
	HashMap<Integer, Integer> templateIdMap = new HashMap<Integer, Integer>();

	/**
	 * All templates of one type, oldest id first, with stored values unchanged; returns an empty
	 * list when none match.
	 */
	public ArrayList<Template> getTemplatesByType(String type) {
		ArrayList<Template> templates = new ArrayList<Template>();
		String query = "SELECT  * FROM TEMPLATES WHERE TYPE=? ORDER BY TEMPLATE_ID ASC;";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(type) });
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				Template template = new Template();

				template.setTemplateId(cursor.getInt(0));
				template.setThumbUri(cursor.getString(1));
				template.setFrameName(cursor.getString(2));
				template.setRatio(cursor.getString(3));
				template.setProfileType(cursor.getString(4));
				template.setSeekValue(cursor.getString(5));
				
				template.setType(cursor.getString(6));
				template.setTempPath(cursor.getString(7));
				template.setTempColor(cursor.getString(8));

				template.setOverlayName(cursor.getString(9));
				template.setOverlayOpacity(cursor.getInt(10));
				template.setOverlayBlur(cursor.getInt(11));
				
				template.setDisplaySeq(cursor.getInt(12));
				template.setScreenWidth(cursor.getInt(13));
				template.setScreenHeight(cursor.getInt(14));
				

				templates.add(template);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		db.close();
		return templates;
	}

	/**
	 * Returns a new, default-filled Template when no row matches. Since TEMPLATE_ID is the primary
	 * key, the loop copies at most one row.
	 */
	public Template getTemplate(int templateId) {
		Template template = new Template();
		String query = "SELECT  * FROM TEMPLATES WHERE TEMPLATE_ID = "
				+ templateId + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {

				template.setTemplateId(cursor.getInt(0));
				template.setThumbUri(cursor.getString(1));
				template.setFrameName(cursor.getString(2));
				template.setRatio(cursor.getString(3));
				template.setProfileType(cursor.getString(4));
				template.setSeekValue(cursor.getString(5));
				
				template.setType(cursor.getString(6));
				template.setTempPath(cursor.getString(7));
				template.setTempColor(cursor.getString(8));

				template.setOverlayName(cursor.getString(9));
				template.setOverlayOpacity(cursor.getInt(10));
				template.setOverlayBlur(cursor.getInt(11));
				
				template.setDisplaySeq(cursor.getInt(12));
				template.setScreenWidth(cursor.getInt(13));
				template.setScreenHeight(cursor.getInt(14));

			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return template;
	}

	/**
	 * All text rows of one template in the order SQLite returns them, since the query has no ORDER
	 * BY; FIELD_TWO is read back as stored.
	 */
	public ArrayList<TextElement> getTextInfos(int templateId) {
		ArrayList<TextElement> textElements = new ArrayList<TextElement>();
		String query = "SELECT * FROM TEXT_INFO WHERE TEMPLATE_ID='"
				+ templateId + "'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				TextElement textElement = new TextElement();
				textElement.setTextId(cursor.getInt(0));
				textElement.setTemplateId(cursor.getInt(1));
				textElement.setText(cursor.getString(2));
				textElement.setFontName(cursor.getString(3));
				textElement.setTextColor(cursor.getInt(4));
				textElement.setTextAlpha(cursor.getInt(5));
				textElement.setShadowColor(cursor.getInt(6));
				textElement.setShadowProg(cursor.getInt(7));
				textElement.setBgDrawable(cursor.getString(8));
				textElement.setBgColor(cursor.getInt(9));
				textElement.setBgAlpha(cursor.getInt(10));
				textElement.setPosX(cursor.getFloat(11));
				textElement.setPosY(cursor.getFloat(12));
				textElement.setWidth(cursor.getInt(13));
				textElement.setHeight(cursor.getInt(14));
				textElement.setRotation(cursor.getFloat(15));
				textElement.setType(cursor.getString(16));
				textElement.setOrder(cursor.getInt(17));
				textElement.setXRotateProg(cursor.getInt(18));
				textElement.setYRotateProg(cursor.getInt(19));
				textElement.setZRotateProg(cursor.getInt(20));
				textElement.setCurveProg(cursor.getInt(21));
				textElement.setFieldOne(cursor.getInt(22));
				textElement.setFieldTwo(cursor.getString(23));
				textElement.setFieldThree(cursor.getString(24));
				textElement.setFieldFour(cursor.getString(25));
				textElements.add(textElement);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return textElements;
	}

	/**
	 * The aggregate yields one row, so the loop runs once; type is bound to both placeholders. Any
	 * exception is caught and 0 is returned.
	 */
	public int countTemplatesByType(String type) {
		int totalCount = 0;
		try {
			String query = "SELECT Count(?) FROM TEMPLATES WHERE TYPE = ?;";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query,
					new String[] { String.valueOf(type), String.valueOf(type) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					totalCount = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalCount;
	}

	/**
	 * Counts rows in other templates whose STKR_PATH equals path; COUNT(TYPE) leaves out rows
	 * whose TYPE is NULL. The path is bound, and the template id is concatenated as an integer.
	 */
	public int countStickerUsage(int templateId, String path) {
		String query = "select COUNT(TYPE) from COMPONENT_INFO where STKR_PATH=? and TEMPLATE_ID!="
				+ templateId + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(path) });
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			cursor.close();
			db.close();
			return count;
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return 0;
	}

	/**
	 * Returns the new rowid, or -1 if the insert fails. Unlike most public methods here, it leaves
	 * the database open.
	 */
	public long addTemplateIdentifier(int templateId, String category) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("TEMPLATE_ID", templateId);
		values.put("CATEGORY", category);
		return db.insert("TEMPLATE_IDENTIFIER", null, values);
	}

	/**
	 * Opens the database, inserts through insertTemplateRow, closes it and returns the new id or
	 * -1.
	 */
	public long insertTemplate(Template template) {
		SQLiteDatabase db = this.getWritableDatabase();
		long templateId = insertTemplateRow(template, db);
		db.close();
		return templateId;
	}

	/**
	 * TEMPLATE_ID is not written, so SQLite assigns the next rowid and any id set on template is
	 * ignored. Returns that rowid, or −1 if the insert fails. db is not closed, so this also works
	 * inside the import transaction.
	 */
	public long insertTemplateRow(Template template, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("THUMB_URI", template.getThumbUri());
		values.put("FRAME_NAME", template.getFrameName());
		values.put("RATIO", template.getRatio());
		values.put("PROFILE_TYPE", template.getProfileType());
		values.put("SEEK_VALUE", template.getSeekValue());
		
		values.put("TYPE", template.getType());
		values.put("TEMP_PATH", template.getTempPath());
		values.put("TEMP_COLOR", template.getTempColor());
		values.put("OVERLAY_NAME", template.getOverlayName());
		values.put("OVERLAY_OPACITY", template.getOverlayOpacity());

		values.put("OVERLAY_BLUR", template.getOverlayBlur());
		values.put("DISPLAY_SEQ", template.getDisplaySeq());
		values.put("SCREEN_WIDTH", template.getScreenWidth());
		values.put("SCREEN_HEIGHT", template.getScreenHeight());

		return db.insert("TEMPLATES", null, values);
	}

	/**
	 * Open, insert and close wrapper; the insert's result is discarded, so the caller cannot tell
	 * whether a row was added.
	 */
	public void insertComponent(Sticker stickerModel) {
		SQLiteDatabase db = this.getWritableDatabase();
		insertComponentRow(stickerModel, db);
		db.close();
	}

	/**
	 * COMP_ID is not written, so each call adds a new row even for a Sticker that already has an
	 * id. The caller's database stays open, which lets the import reuse it inside its transaction.
	 */
	public void insertComponentRow(Sticker stickerModel, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("TEMPLATE_ID", stickerModel.getTemplateId());
		values.put("POS_X", stickerModel.getPosX());
		values.put("POS_Y", stickerModel.getPosY());
		values.put("WIDHT", stickerModel.getWidth());
		values.put("HEIGHT", stickerModel.getHeight());
		values.put("ROTATION", stickerModel.getRotation());
		values.put("Y_ROTATION", stickerModel.getYRotation());
		values.put("RES_ID", stickerModel.getResId());
		values.put("TYPE", stickerModel.getType());
		values.put("ORDER_", stickerModel.getOrder());
		values.put("STC_COLOR", stickerModel.getStcColor());
		values.put("STC_OPACITY", stickerModel.getStcOpacity());
		values.put("XROTATEPROG", stickerModel.getXRotateProg());
		values.put("YROTATEPROG", stickerModel.getYRotateProg());
		values.put("ZROTATEPROG", stickerModel.getZRotateProg());
		values.put("STC_SCALE", stickerModel.getStcScale());
		values.put("STKR_PATH", stickerModel.getStickerPath());
		values.put("COLORTYPE", stickerModel.getColorType());
		values.put("STC_HUE", stickerModel.getStcHue());
		values.put("FIELD_ONE", stickerModel.getFieldOne());
		values.put("FIELD_TWO", stickerModel.getFieldTwo());
		values.put("FIELD_THREE", stickerModel.getFieldThree());
		values.put("FIELD_FOUR", stickerModel.getFieldFour());
		db.insert("COMPONENT_INFO", null, values);
	}

	/**
	 * Open, insert and close wrapper around insertTextRow, with no result returned.
	 */
	public void insertText(TextElement textElement) {
		SQLiteDatabase db = this.getWritableDatabase();
		insertTextRow(textElement, db);
		db.close();
	}

	/**
	 * TEXT_ID is not written, so SQLite assigns a new rowid; the passed database is not closed.
	 */
	public void insertTextRow(TextElement textElement, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("TEMPLATE_ID", textElement.getTemplateId());
		values.put("TEXT", textElement.getText());

		values.put("FONT_NAME", textElement.getFontName());

		values.put("TEXT_COLOR", textElement.getTextColor());
		values.put("TEXT_ALPHA", textElement.getTextAlpha());
		values.put("SHADOW_COLOR", textElement.getShadowColor());
		values.put("SHADOW_PROG", textElement.getShadowProg());
		values.put("BG_DRAWABLE", textElement.getBgDrawable());
		values.put("BG_COLOR", textElement.getBgColor());
		values.put("BG_ALPHA", textElement.getBgAlpha());

		values.put("POS_X", textElement.getPosX());
		values.put("POS_Y", textElement.getPosY());
		values.put("WIDHT", textElement.getWidth());
		values.put("HEIGHT", textElement.getHeight());
		values.put("ROTATION", textElement.getRotation());
		values.put("TYPE", textElement.getType());
		values.put("ORDER_", textElement.getOrder());
		values.put("XROTATEPROG", textElement.getXRotateProg());
		values.put("YROTATEPROG", textElement.getYRotateProg());
		values.put("ZROTATEPROG", textElement.getZRotateProg());
		values.put("CURVEPROG", textElement.getCurveProg());

		values.put("FIELD_ONE", textElement.getFieldOne());
		values.put("FIELD_TWO", textElement.getFieldTwo());
		values.put("FIELD_THREE", textElement.getFieldThree());
		values.put("FIELD_FOUR", textElement.getFieldFour());

		db.insert("TEXT_INFO", null, values);
	}

	/**
	 * A sortOrder of exactly "RANDOM" shuffles the rows on every call; any other value lists
	 * newest id first. Exceptions, including a null sortOrder, are caught, and the list built so
	 * far (empty in that case) is returned.
	 */
	public ArrayList<Template> getTemplatesByTypeOrdered(String type,
			String sortOrder) {
		ArrayList<Template> templates = new ArrayList<Template>();
		try {
			String query = sortOrder.equals("RANDOM")
					? "SELECT  * FROM TEMPLATES WHERE TYPE=? ORDER BY random();"
					: "SELECT  * FROM TEMPLATES WHERE TYPE=? ORDER BY TEMPLATE_ID DESC;";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(type) });
			if (cursor != null && cursor.getCount() > 0
					&& cursor.moveToFirst()) {
				do {
					Template template = new Template();

					template.setTemplateId(cursor.getInt(0));
					template.setThumbUri(cursor.getString(1));
					template.setFrameName(cursor.getString(2));
					template.setRatio(cursor.getString(3));
					template.setProfileType(cursor.getString(4));
					template.setSeekValue(cursor.getString(5));
					
					template.setType(cursor.getString(6));
					template.setTempPath(cursor.getString(7));
					template.setTempColor(cursor.getString(8));
				
					template.setOverlayName(cursor.getString(9));
					template.setOverlayOpacity(cursor.getInt(10));
					template.setOverlayBlur(cursor.getInt(11));
					
					template.setDisplaySeq(cursor.getInt(12));
					template.setScreenWidth(cursor.getInt(13));
					template.setScreenHeight(cursor.getInt(14));

					templates.add(template);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return templates;
	}

	/**
	 * Filters on both the template and the component TYPE, such as "STICKER"; values are returned
	 * as stored, without the scaling the import applies.
	 */
	public ArrayList<Sticker> getComponents(int templateId, String type) {
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();
		String query = "SELECT * FROM COMPONENT_INFO WHERE TEMPLATE_ID='"
				+ templateId + "' AND TYPE = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(type) });
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				Sticker stickerModel = new Sticker();
				stickerModel.setCompId(cursor.getInt(0));
				stickerModel.setTemplateId(cursor.getInt(1));
				stickerModel.setPosX(cursor.getFloat(2));
				stickerModel.setPosY(cursor.getFloat(3));
				stickerModel.setWidth(cursor.getInt(4));
				stickerModel.setHeight(cursor.getInt(5));
				stickerModel.setRotation(cursor.getFloat(6));
				stickerModel.setYRotation(cursor.getFloat(7));
				stickerModel.setResId(cursor.getString(8));
				stickerModel.setType(cursor.getString(9));
				stickerModel.setOrder(cursor.getInt(10));
				stickerModel.setStcColor(cursor.getInt(11));
				stickerModel.setStcOpacity(cursor.getInt(12));
				stickerModel.setXRotateProg(cursor.getInt(13));
				stickerModel.setYRotateProg(cursor.getInt(14));
				stickerModel.setZRotateProg(cursor.getInt(15));
				stickerModel.setStcScale(cursor.getInt(16));
				stickerModel.setStickerPath(cursor.getString(17));
				stickerModel.setColorType(cursor.getString(18));
				stickerModel.setStcHue(cursor.getInt(19));
				stickerModel.setFieldOne(cursor.getInt(20));
				stickerModel.setFieldTwo(cursor.getString(21));
				stickerModel.setFieldThree(cursor.getString(22));
				stickerModel.setFieldFour(cursor.getString(23));
				stickers.add(stickerModel);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return stickers;
	}

	/**
	 * Removes the template row and its components and texts; its TEMPLATE_IDENTIFIER rows are left
	 * in place. Returns true unless a statement throws.
	 */
	public boolean deleteTemplate(int templateId) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "DELETE FROM TEMPLATES WHERE TEMPLATE_ID='"
					+ templateId + "';";
			db.execSQL(query);
			query = "DELETE FROM COMPONENT_INFO WHERE TEMPLATE_ID='"
					+ templateId + "';";
			db.execSQL(query);
			query = "DELETE FROM TEXT_INFO WHERE TEMPLATE_ID='" + templateId
					+ "';";
			db.execSQL(query);
			db.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Components and texts are deleted first because their subqueries find the template ids
	 * through TEMPLATES; deleting the templates first would leave those rows unmatched.
	 * TEMPLATE_IDENTIFIER is not touched.
	 */
	public boolean deleteTemplatesByType(String type) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			Object[] args = new Object[] { String.valueOf(type) };
			String query = "DELETE FROM COMPONENT_INFO WHERE TEMPLATE_ID IN (SELECT TEMPLATE_ID FROM TEMPLATES WHERE TYPE =?)";
			db.execSQL(query, args);
			query = "DELETE FROM TEXT_INFO WHERE TEMPLATE_ID IN (SELECT TEMPLATE_ID FROM TEMPLATES WHERE TYPE =?)";
			db.execSQL(query, args);
			query = "DELETE FROM TEMPLATES WHERE TYPE =?";
			db.execSQL(query, args);
			db.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same child-first order on the caller's database, and it also clears every
	 * TEMPLATE_IDENTIFIER row, including those of the kept type. It runs in its own transaction
	 * nested in the helper's, and leaves the database open because the helper owns it.
	 */
	public boolean deleteTemplatesExceptType(String type, SQLiteDatabase db) {
		try {
			db.beginTransaction();
			Object[] args = new Object[] { String.valueOf(type) };
			String query = "DELETE FROM COMPONENT_INFO WHERE TEMPLATE_ID IN (SELECT TEMPLATE_ID FROM TEMPLATES WHERE TYPE !=?)";
			db.execSQL(query, args);
			query = "DELETE FROM TEXT_INFO WHERE TEMPLATE_ID IN (SELECT TEMPLATE_ID FROM TEMPLATES WHERE TYPE !=?)";
			db.execSQL(query, args);
			query = "DELETE FROM TEMPLATES WHERE TYPE !=?";
			db.execSQL(query, args);
			query = "DELETE FROM TEMPLATE_IDENTIFIER";
			db.execSQL(query);
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each category appears once; the order is unspecified because the query has no ORDER BY. An
	 * exception leaves the list as built so far.
	 */
	public ArrayList<String> getCategories() {
		ArrayList<String> categories = new ArrayList<String>();
		SQLiteDatabase db;
		try {
			db = this.getReadableDatabase();
			Cursor cursor = db
					.rawQuery(
							"SELECT DISTINCT CATEGORY FROM TEMPLATE_IDENTIFIER",
							null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					categories.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categories;
	}

	/**
	 * Tries File.delete, then the canonical file, then Context.deleteFile, which looks only in the
	 * app's private files directory by name. The result of the last attempt is returned. A media
	 * scanner broadcast for the path is sent whether or not the file is gone, and any exception
	 * shows the error toast instead.
	 */
	private boolean deleteFile(String filePath) {
		boolean deleted = false;
		try {
			File file = new File(filePath);
			deleted = file.delete();

			if (file.exists()) {
				try {
					deleted = file.getCanonicalFile().delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (file.exists()) {
					deleted = context.getApplicationContext().deleteFile(
							file.getName());
				}
			}
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		} catch (Exception e) {
			Toast.makeText(context,
					context.getResources().getString(R.string.error),
					Toast.LENGTH_SHORT).show();
		}
		return deleted;
	}

	/**
	 * Thumbnails (THUMB_URI) still stored outside the app's storage, which SplashActivity moves in.
	 */
	public ArrayList<PathItem> getThumbPaths() {
		return getPathsToMigrate("SELECT TEMPLATE_ID, THUMB_URI FROM TEMPLATES WHERE THUMB_URI != ''",
				PathItem.PathSource.TEMPLATE_INFO_THUMB);
	}

	/**
	 * Same filtering as getThumbPaths, for the TEMP_PATH column, keyed by template id.
	 */
	public ArrayList<PathItem> getTemplateTempPaths() {
		return getPathsToMigrate("SELECT TEMPLATE_ID, TEMP_PATH FROM TEMPLATES WHERE TEMP_PATH != ''",
				PathItem.PathSource.TEMPLATE_INFO_TEMP_PATH);
	}

	/**
	 * Sticker file paths, keyed by COMP_ID so updateComponentStickerPath can write each one back.
	 */
	public ArrayList<PathItem> getStickerPaths() {
		return getPathsToMigrate("SELECT COMP_ID, STKR_PATH FROM COMPONENT_INFO WHERE STKR_PATH != ''",
				PathItem.PathSource.COMPONENT_INFO_STICKER_PATH);
	}

	/**
	 * Paths already under getExternalFilesDir are left out, so a finished migration does not run
	 * again.
	 */
	private ArrayList<PathItem> getPathsToMigrate(String query, PathItem.PathSource source) {
		ArrayList<PathItem> paths = new ArrayList<PathItem>();
		// Compared as a string prefix. Each query's != '' also drops NULL paths, since a
		// comparison with NULL is never true, so getString(1) is not null here.
		String appStorage = context.getExternalFilesDir(null).getPath();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		while (cursor.moveToNext()) {
			if (!cursor.getString(1).startsWith(appStorage)) {
				paths.add(new PathItem(cursor.getInt(0), cursor.getString(1), source));
			}
		}
		cursor.close();
		db.close();
		return paths;
	}

	/**
	 * Writes a migrated thumbnail path back to one template row; the same pattern follows for
	 * TEMP_PATH and sticker paths.
	 */
	public boolean updateTemplateThumbPath(String path, int templateId) {
		return updatePath("TEMPLATES", "THUMB_URI", "TEMPLATE_ID", path, templateId);
	}

	public boolean updateTemplateTempPath(String path, int templateId) {
		return updatePath("TEMPLATES", "TEMP_PATH", "TEMPLATE_ID", path, templateId);
	}

	public boolean updateComponentStickerPath(String path, int compId) {
		return updatePath("COMPONENT_INFO", "STKR_PATH", "COMP_ID", path, compId);
	}

	/**
	 * Returns true if a row was changed.
	 */
	private boolean updatePath(String table, String column, String idColumn, String path, int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(column, path);
		// The id is bound as an argument; the table and column names come only from the three
		// fixed callers above.
		int rows = db.update(table, values, idColumn + "=?", new String[] { String.valueOf(id) });
		db.close();
		return rows > 0;
	}

	/**
	 * Makes the designer's SAMPLE designs for an event. The previous SAMPLE set is deleted, then
	 * every bundled TEMPLATE design of the card type (title, as in TEMPLATE_IDENTIFIER) is copied
	 * as a SAMPLE with its stickers and texts. In the texts, the placeholders {TITLE}, {PARTY},
	 * {HOST1}, {HOST2}, {DATE}, {TIME} and {VENUE} are replaced by the entered values; the copies
	 * are where the event is kept. Returns the first new template id, or 0 when the type has no
	 * designs.
	 */
	public long insertEventDetails(String title, String partyTitle, String host1, String host2,
			String date, String time, String venue) {
		deleteTemplatesByType("SAMPLE");
		ArrayList<Integer> templateIds = new ArrayList<Integer>();
		// All ids are collected and the cursor and database closed first, because getTemplate,
		// getComponents and getTextInfos each open and close the database themselves.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT T.TEMPLATE_ID FROM TEMPLATES T, TEMPLATE_IDENTIFIER I"
				+ " WHERE T.TEMPLATE_ID = I.TEMPLATE_ID AND T.TYPE = ? AND I.CATEGORY = ? ORDER BY T.TEMPLATE_ID",
				new String[] { "TEMPLATE", String.valueOf(title) });
		while (cursor.moveToNext()) {
			templateIds.add(cursor.getInt(0));
		}
		cursor.close();
		db.close();

		long firstId = 0;
		for (int templateId : templateIds) {
			// The loaded template still carries its old id, which insertTemplateRow ignores, so
			// the copy gets a new id.
			Template template = getTemplate(templateId);
			template.setType("SAMPLE");
			long newId = insertTemplate(template);
			if (firstId == 0) {
				firstId = newId;
			}
			// Only components whose TYPE is "STICKER" are copied; their COMP_ID is not written, so
			// each copy gets a new row.
			for (Sticker sticker : getComponents(templateId, "STICKER")) {
				sticker.setTemplateId((int) newId);
				insertComponent(sticker);
			}
			for (TextElement textElement : getTextInfos(templateId)) {
				textElement.setTemplateId((int) newId);
				// String.replace changes every occurrence of each placeholder; text without
				// placeholders is stored unchanged.
				textElement.setText(textElement.getText().replace("{TITLE}", title)
						.replace("{PARTY}", partyTitle).replace("{HOST1}", host1)
						.replace("{HOST2}", host2).replace("{DATE}", date)
						.replace("{TIME}", time).replace("{VENUE}", venue));
				insertText(textElement);
			}
		}
		return firstId;
	}

	/**
	 * Loads the native library (later loads are no-ops) and hands it the shared dbPath together
	 * with the other arguments, returning its int result directly.
	 */
	public int generateTemplates(String category, String canvas, String frame,
			String location, String tags, String eventType, String eventFrom) {
		System.loadLibrary("invitationmakerlogic");
		return createTemplates(dbPath, category, canvas, frame,
				location, tags, eventType, eventFrom);
	}

	/**
	 * Implemented in the "invitationmakerlogic" library; the Java signature must match the symbol
	 * that library exports, or the call fails at run time.
	 */
	private native static int createTemplates(String dbPath, String category,
			String canvas, String frame, String location, String tags,
			String eventType, String eventFrom);
}
