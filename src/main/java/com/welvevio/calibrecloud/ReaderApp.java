package com.welvevio.calibrecloud;

import android.os.Environment;

import java.io.File;

public enum ReaderApp {
	Kindle("com.amazon.kindle", null, new String[] { "MOBI", "PDF", "AZW" },
			R.id.menu_open_kindle), Nook("bn.ereader", new File(
			Environment.getExternalStorageDirectory(), "Nook"), new String[] {
			"EPUB", "PDF", }, R.id.menu_open_nook), Moon(
			"com.flyersoft.moonreader", null, new String[] { "EPUB", "MOBI",
					"HTML", "TXT", "ZIP" }, R.id.menu_open_moon), MoonPro(
			"com.flyersoft.moonreaderp", null, new String[] { "EPUB", "MOBI",
					"HTML", "TXT", "ZIP", "PDF" }, R.id.menu_open_moonpro), PlayBooks(
			"com.google.android.apps.books", null, new String[] { "EPUB", },
			R.id.menu_open_playbooks), CoolReader("org.coolreader", null,
			new String[] { "EPUB", "MOBI", "HTML", "TXT", "ZIP", "AZW" },
			R.id.menu_open_coolreader), MantanoLite(
			"com.mantano.reader.android.lite", null, new String[] { "EPUB",
					"PDF", "TXT" }, R.id.menu_open_mantano_lite), MantanoPremium(
			"com.mantano.reader.android", null, new String[] { "EPUB", "PDF",
					"TXT", }, R.id.menu_open_mantano_premium);

	public static ReaderApp[] getAll() {
		return ReaderApp.values().clone();
	}

	private final File directory;
	private final String packageName;
	private final String[] extensions;
	private final int menuId;

	private ReaderApp(final String packageName, final File directory,
			final String[] extensions, final int menuId) {
		this.packageName = packageName;
		this.directory = directory;
		this.extensions = extensions;
		this.menuId = menuId;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final File getDirectory() {
		return directory;
	}

	public final String[] getExtensions() {
		return extensions;
	}

	public final int getMenuId() {
		return menuId;
	}
}
