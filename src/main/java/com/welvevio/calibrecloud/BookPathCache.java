/*
 * Carries the cloud manager and a map from cover URI to title into the image loader as its
 * downloader extra, letting CoverImageDownloader open covers or draw one from a title.
 */
package com.welvevio.calibrecloud;

import com.welvevio.calibrecloud.cloud.CloudServiceManager;

import java.util.HashMap;

public class BookPathCache
{
	private CloudServiceManager cloud;

	private HashMap<String,String> titles;

	public BookPathCache(CloudServiceManager cloud)
	{
		this.cloud = cloud;
		this.titles = new HashMap<String,String>();
	}

	public final CloudServiceManager getCloud()
	{
		return cloud;
	}

	public final String getTitle(String uri)
	{
		return titles.get(uri);
	}

	public final void putTitle(String uri, String title)
	{
		titles.put(uri, title);
	}
}
