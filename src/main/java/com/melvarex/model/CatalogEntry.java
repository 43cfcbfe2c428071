/*
 * Public fields describing a catalog entry: display settings, an entry order list and raw JSON
 * entry data.
 */
package com.melvarex.model;

import java.util.List;

import org.json.JSONObject;

public class CatalogEntry extends OverviewEntry {

	public String color;
	public String imageUrl;
	public String title;
	public Boolean hideTitle;
	public List<String> entriesOrder;
	public JSONObject entriesData;
}
