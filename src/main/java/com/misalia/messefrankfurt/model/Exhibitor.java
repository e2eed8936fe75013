/*
 * Holds one fair exhibitor, built either from flat table columns through the second constructor or
 * from a full JSON document streamed through Android's JsonReader in fromJson. fromJson hands
 * nested objects and arrays to the static fromReader and listFromReader helpers of the nested
 * Address, Locations, Location, ExhibitorProgram, ExhibitorSocial and ShopLink types and of Video
 * and Download. List screens read the record through the display and sort getters, and search and
 * filter code calls matches, matchesAll and the matchesX methods. The hall list is derived lazily
 * from locations when no halls were loaded. The has* methods answer from the labels list alone,
 * and equality and hashing go by id whenever one is set.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Exhibitor extends AbstractBaseModel implements IExhibitor, IListContent {

	/**
	 * TAG is also returned by getContentType, so it doubles as the content type string of this
	 * list entry.
	 */
	public static final String TAG = "Exhibitor";

	/**
	 * Storage names for the exhibitor table. COLUMN_EXHIBITOR_PROGRAM and COLUMN_SHOPLINK hold the
	 * same text as the JSON keys that fromJson reads, and COLUMN_LOCATION_BOOTH holds "stand", the
	 * key that Location.fromReader stores in its stand field rather than in booth.
	 */
	public static final String TABLE_NAME = "exhibitor";
	public static final String INDEX_NAME = "idx_exhibitor";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_REWRITE_ID = "rewriteId";
	public static final String COLUMN_FAIR_ID = "fairId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SORT_KEY = "sortKey";
	public static final String COLUMN_SYNONYMS = "synonyms";
	public static final String COLUMN_CATEGORIES = "categories";
	public static final String COLUMN_PRODUCTS = "products";
	public static final String COLUMN_KEYWORDS = "keywords";
	public static final String COLUMN_HALLS = "halls";
	public static final String COLUMN_SPECIALS = "specials";
	public static final String COLUMN_LOCATIONS = "locations";
	public static final String COLUMN_LOCATION_HALL = "hall";
	public static final String COLUMN_LOCATION_BOOTH = "stand";
	public static final String COLUMN_COUNTRY_ISO3 = "countryIso3";
	public static final String COLUMN_LABELS = "labels";
	public static final String COLUMN_LOGO = "logo";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_SHORT_DESCRIPTION = "shortDescription";
	public static final String COLUMN_HOMEPAGE = "homepage";
	public static final String COLUMN_SPECIFICATION = "specification";
	public static final String COLUMN_JSON = "json";
	public static final String COLUMN_VIDEO = "video";
	public static final String COLUMN_DOWNLOAD = "download";
	public static final String COLUMN_EXHIBITOR_PROGRAM = "exhibitorProgramm";
	public static final String COLUMN_SOCIAL = "social";
	public static final String COLUMN_SHOPLINK = "shopLink";

	/**
	 * Values searched for in labels by the has* methods. LABEL_WEBSHOP has the same text as
	 * COLUMN_SHOPLINK.
	 */
	public static final String LABEL_DOWNLOAD = "contentDownload";
	public static final String LABEL_VIDEO = "videoContent";
	public static final String LABEL_PRESS_RELEASE = "pressRelease";
	public static final String LABEL_JOB_OFFER = "jobOffer";
	public static final String LABEL_SOCIAL_MEDIA = "socialMedia";
	public static final String LABEL_PRODUCT_LINK = "productDirectLink";
	public static final String LABEL_WEBSHOP = "shopLink";

	/**
	 * JSON key whose object fromJson passes to Address.fromReader.
	 */
	public static final String ELEMENT_ADDRESS = "address";

	private transient String subTitle;

	private String id;
	private String fairId;
	private String rewriteId;
	private String name;
	private String sortKey;
	private String logo;
	private String homepage;
	private String specification;
	private String shortDescription;
	private Address address;
	private Description description;
	private List<String> keywords;
	private List<String> products;
	private List<String> categories;
	private List<String> halls;
	private List<String> specials;
	private List<String> synonyms;
	private List<ExhibitorSocial> social;
	private Locations locations;
	/**
	 * Not read from the exhibitor JSON. It comes from the caller of fromJson or from the column
	 * constructor, and getDisplaySubTitle shows it.
	 */
	private String displayLocation;
	private List<Video> video;
	private List<Download> download;
	private List<Download> pressRelease;
	private List<ShopLink> shopLink;
	private List<Download> jobOffer;

	/**
	 * Flags telling which optional content the exhibitor offers. Each has* method checks for one
	 * of the LABEL_ values here.
	 */
	private List<String> labels;

	private List<ExhibitorProgram> exhibitorPrograms;

	private List<ExhibitorContact> contacts;

	/**
	 * Used by fromJson. It pre-fills description, locations and most lists so that keys absent
	 * from the JSON leave empty values instead of null. Collections.emptyList is immutable, so
	 * fromJson replaces these lists rather than adding to them. halls, synonyms, labels, social,
	 * shopLink, exhibitorPrograms, contacts and address stay null here; getAddress creates the
	 * address on first use.
	 */
	public Exhibitor() {
		this.description = new Description();
		this.locations = new Locations();
		this.keywords = Collections.emptyList();
		this.products = Collections.emptyList();
		this.categories = Collections.emptyList();
		this.specials = Collections.emptyList();
		this.video = Collections.emptyList();
		this.download = Collections.emptyList();
		this.pressRelease = Collections.emptyList();
		this.jobOffer = Collections.emptyList();
	}

	/**
	 * Builds the lighter record used for list rows. Each list-valued column arrives as one string,
	 * and toStringList turns it into a list. locations is not set, so getHalls returns the halls
	 * column as given. The country code goes into a fresh Address, whose other fields stay null.
	 */
	public Exhibitor(String id, String fairId, String name, String sortKey,
					 String categories, String products, String displayLocation,
					 String halls, String keywords, String synonyms, String specials, String countryIso3, String logo,
					 String labels) {
		this.id = id;
		this.fairId = fairId;
		this.name = name;
		this.sortKey = sortKey;
		this.address = new Address();
		this.description = new Description();
		this.products = toStringList(products);
		this.keywords = toStringList(keywords);
		this.synonyms = toStringList(synonyms);
		this.categories = toStringList(categories);
		this.halls = toStringList(halls);
		this.specials = toStringList(specials);
		this.labels = toStringList(labels);
		this.displayLocation = displayLocation;
		this.address.countryIso3 = countryIso3;
		this.logo = logo;
		this.video = Collections.emptyList();
		this.download = Collections.emptyList();
		this.pressRelease = Collections.emptyList();
		this.jobOffer = Collections.emptyList();
	}

	@Override
	public String getId() {
		return id;
	}

	public String getFairId() {
		return fairId;
	}

	public String getRewriteId() {
		return rewriteId;
	}

	public String getName() {
		return name;
	}

	public String getSortKey() {
		return sortKey;
	}

	public String getLogo() {
		return logo;
	}

	public String getHomepage() {
		return homepage;
	}

	public String getSpecification() {
		return specification;
	}

	/**
	 * Creates an empty Address on demand, so getCountryISO3 and matchesCountry never get null from
	 * here. The created Address has every field null.
	 */
	public Address getAddress() {
		if (address == null) {
			address = new Address();
		}
		return address;
	}

	public Description getDescription() {
		return description;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public List<String> getProducts() {
		return products;
	}

	public List<String> getCategories() {
		return categories;
	}

	@Override
	public List<String> getSpecials() {
		return specials;
	}

	public List<ExhibitorProgram> getExhibitorPrograms() {
		return exhibitorPrograms;
	}

	public List<String> getSynonyms() {
		return synonyms;
	}

	public Locations getLocations() {
		return locations;
	}

	public String getDisplayLocation() {
		return displayLocation;
	}

	public void setDisplayLocation(String displayLocation) {
		this.displayLocation = displayLocation;
	}

	public List<Video> getVideos() {
		return video;
	}

	public List<Download> getDownloads() {
		return download;
	}

	public List<ExhibitorSocial> getSocial() {
		return social;
	}

	public List<Download> getExhibitorDownloads() {
		return pressRelease;
	}

	public List<ShopLink> getShopLink() {
		return shopLink;
	}

	public List<Download> getJobOffers() {
		return jobOffer;
	}

	/**
	 * The list row shows name as title, displayLocation as subtitle and logo as icon URL.
	 */
	@Override
	public String getDisplayTitle() {
		return name;
	}

	@Override
	public String getDisplaySubTitle() {
		return displayLocation;
	}

	@Override
	public String getDisplayIconUrl() {
		return logo;
	}

	/**
	 * Prefers the loaded sort key and falls back to the name; for example, sortKey null and name
	 * "Alpha Tools" sorts as "Alpha Tools".
	 */
	@Override
	public String getSortString() {
		return sortKey != null ? sortKey : name;
	}

	/**
	 * Tries three sources in order and returns true on the first hit. The name is first split into
	 * words by SortUtils.splitWords, so each word of the name is tested, while keywords and
	 * synonyms are passed as whole entries. Null or empty keyword and synonym lists are skipped
	 * rather than passed on.
	 */
	@Override
	public boolean matches(String matchString) {		
		if (name != null 
				&& SortUtils.startsWithNormalized(matchString, SortUtils.splitWords(name))) {
			return true;
		} else if (keywords != null && !keywords.isEmpty() 
				&& SortUtils.startsWithNormalized(matchString, keywords)) {
			return true;
		} else if (synonyms != null && !synonyms.isEmpty() 
				&& SortUtils.startsWithNormalized(matchString, synonyms)) {
			return true;
		}
		return false;
	}

	/**
	 * AND search: every query word must match on its own through matches, though different words
	 * may hit different sources. For example, ["alpha", "tools"] needs both words to match. A null
	 * or empty array returns false, so an empty query matches no exhibitor.
	 */
	public boolean matchesAll(String[] queryWords) {

		if (queryWords != null && queryWords.length > 0) {
			for (String matchString : queryWords) {
				boolean foundMatch = matches(matchString);
				if (!foundMatch) {
					// all words must match
					return false;
				}
			}
			return true; // all words matched
		}
		return false;
	}

	/**
	 * Goes through getHalls, so halls derived from locations also count; the first call may fill
	 * and cache halls.
	 */
	public boolean matchesHall(String selectedFilterName) {
		return getHalls() != null && getHalls().contains(selectedFilterName);
	}

	public boolean matchesSpecial(String selectedFilterName) {
		return getSpecials() != null && getSpecials().contains(selectedFilterName);
	}

	/**
	 * getAddress never returns null, so only the equals test decides. selectedCountry must be
	 * non-null, and the comparison is case-sensitive against countryIso3.
	 */
	public boolean matchesCountry(String selectedCountry) {
		return getAddress() != null && selectedCountry.equals(getAddress().getCountryIso3());
	}

	public boolean matchesCategory(String selectedCategory) {
		return getCategories() != null && getCategories().contains(selectedCategory);
	}

	/**
	 * Any-of test: returns true at the first product found in selectedProducts. Null or empty
	 * products give false, and selectedProducts must be non-null whenever products has entries.
	 */
	public boolean matchesOneProduct(HashSet<String> selectedProducts) {
		List<String> prods = getProducts();

		if(prods != null){
			for (String product : prods) {
				if(selectedProducts.contains(product))
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns true at once when this fairId equals matchedFairId, ignoring case. Otherwise it
	 * returns true only if selectedFairs has a non-empty key equal to this fairId, also ignoring
	 * case, whose model is non-null and active. For example, fairId "A1", matchedFairId "B2" and
	 * an active entry under "a1" give true. this.fairId must be non-null because equalsIgnoreCase
	 * is called on it.
	 */
	public boolean matchesParallelFairs(HashMap<String, ParallelFairFilterModel> selectedFairs, String matchedFairId){

		if(this.fairId.equalsIgnoreCase(matchedFairId))
			return true;

		if(selectedFairs != null) {
			for (String fairId : selectedFairs.keySet()) {
				ParallelFairFilterModel model = selectedFairs.get(fairId);

				if (!TextUtils.isEmpty(fairId) && fairId.equalsIgnoreCase(this.fairId) && (model != null && model.isActive()))
					return true;
			}
		}

		return false;
	}

	@Override
	public String getCountryISO3() {
		return getAddress().getCountryIso3();
	}

	/**
	 * Each has* method checks the label only. A true result does not mean the matching content
	 * list was loaded into this object.
	 */
	public boolean hasPressRelease() {
		return labels != null && labels.contains(LABEL_PRESS_RELEASE);
	}

	public boolean hasDownloads() {
		return labels != null && labels.contains(LABEL_DOWNLOAD);
	}

	public boolean hasVideo() {
		return labels != null && labels.contains(LABEL_VIDEO);
	}

	public boolean hasJobOffer() {
		return labels != null && labels.contains(LABEL_JOB_OFFER);
	}

	public boolean hasProduct() {
		return labels != null && labels.contains(LABEL_PRODUCT_LINK);
	}

	public boolean hasWebShop() {
		return labels != null && labels.contains(LABEL_WEBSHOP);
	}

	/**
	 * Two exhibitors with the same non-null id are equal whatever their other fields hold. Without
	 * an id on this side, the superclass decides.
	 */
	@Override
	public boolean equals(Object other) {
		if (id != null && other instanceof Exhibitor) {
			return id.equals(((Exhibitor) other).id);
		}
		return super.equals(other);
	}

	/**
	 * Agrees with equals: records with the same id hash alike.
	 */
	@Override
	public int hashCode() {
		if (id != null) {
			return id.hashCode();
		} else {
			return super.hashCode();
		}
	}

	/**
	 * When halls was not loaded and locations has entries, it collects each distinct hall in
	 * location order and caches the result in halls. For example, halls 3.0, 3.0 and 4.1 give
	 * ["3.0", "4.1"]. Because of the cache, later changes to locations are not reflected. A null
	 * hall is kept once like any other value. When halls is null and locations is null or empty,
	 * the result is null.
	 */
	@Override
	public List<String> getHalls() {
		if (halls == null && locations != null && locations.size() > 0) {
			halls = new ArrayList<>();
			for (Location location : locations) {
				if (!halls.contains(location.hall)) {
					halls.add(location.hall);
				}
			}
		}

		return halls;
	}

	/**
	 * Builds "<hall name>, <booth label> <booth>". The hall name comes from HallMapper and the
	 * label from the booth string resource; booth is used, not stand. With only a hall, the text
	 * ends in ", ". With neither, or with a null location, the result is "".
	 */
	public static String formatLocation(Context ctx, Exhibitor.Location location) {
		StringBuilder sb = new StringBuilder();
		if (location != null) {
			String hall = location.getHall();
			String booth = location.getBooth();

			if (!TextUtils.isEmpty(hall)) {
				sb.append(HallMapper.getHallName(ctx, hall));
				sb.append(", ");
			}
			if (!TextUtils.isEmpty(booth)) {
				sb.append(String.format("%s %s", ctx.getString(R.string.booth), booth));
			}
		}
		return sb.toString();
	}

	public List<ExhibitorContact> getContacts() {
		return contacts;
	}

	@Override
	public String getContentType() {
		return TAG;
	}

	/**
	 * Returns null for null or empty input; otherwise it returns a new Exhibitor carrying
	 * displayLocation. Keys are matched exactly and unknown keys are skipped. Scalar keys are read
	 * with nextString. For list and object keys, a JSON null fails the peek test, falls through
	 * every branch to skipValue, and leaves the constructor default in place. If an IOException
	 * occurs, the partly filled model is still returned.
	 */
	public static Exhibitor fromJson(String exhibitorJson, String displayLocation) {
		Exhibitor model = null;

		if(!TextUtils.isEmpty(exhibitorJson)){
			JsonReader reader = new JsonReader(new StringReader(exhibitorJson));

			try {
				model = new Exhibitor();
				model.displayLocation = displayLocation;

				reader.beginObject();
				while(reader.hasNext()){
					String name = reader.nextName();
					if(TextUtils.equals(name, "id")){
						model.id = reader.nextString();
					}else if(TextUtils.equals(name, "rewriteId")){
						model.rewriteId = reader.nextString();
					}else if(TextUtils.equals(name, "name")){
						model.name = reader.nextString();
					}else if(TextUtils.equals(name, "logo")){
						model.logo = reader.nextString();
					}else if(TextUtils.equals(name, "fairId")){
						model.fairId = reader.nextString();
					}else if(TextUtils.equals(name, "homepage")){
						model.homepage = reader.nextString();
					}else if(TextUtils.equals(name, "specification")){
						model.specification = reader.nextString();
					}else if(TextUtils.equals(name, "shortDescription")){
						model.shortDescription = reader.nextString();
					}else if(TextUtils.equals(name, "sortKey")){
						model.sortKey = reader.nextString();
					}else if(TextUtils.equals(name, "synonyms") && reader.peek() != JsonToken.NULL){
						model.synonyms = getStringList(reader);
					}else if(TextUtils.equals(name, "keywords") && reader.peek() != JsonToken.NULL){
						model.keywords = getStringList(reader);
					}else if(TextUtils.equals(name, "products") && reader.peek() != JsonToken.NULL){
						model.products = getStringList(reader);
					}else if(TextUtils.equals(name, "categories") && reader.peek() != JsonToken.NULL){
						model.categories = getStringList(reader);
					}else if(TextUtils.equals(name, "halls") && reader.peek() != JsonToken.NULL){
						// A parsed halls array takes precedence: getHalls derives halls from
						// locations only while this field is null.
						model.halls = getStringList(reader);
					}else if(TextUtils.equals(name, "specials") && reader.peek() != JsonToken.NULL){
						model.specials = getStringList(reader);
					}else if(TextUtils.equals(name, ELEMENT_ADDRESS) && reader.peek() != JsonToken.NULL){
						model.address = Address.fromReader(reader);
					}else if(TextUtils.equals(name, "description") && reader.peek() != JsonToken.NULL){
						model.description = Description.fromReader(reader);
					}else if(TextUtils.equals(name, "locations") && reader.peek() != JsonToken.NULL){
						// Replaces the empty Locations from the constructor; getHalls reads it
						// when the JSON had no halls key.
						model.locations = Locations.fromReader(reader);
					}else if(TextUtils.equals(name, "exhibitorProgramm") && reader.peek() != JsonToken.NULL){
						// exhibitorProgramm is the key the JSON uses for this list, and it matches
						// COLUMN_EXHIBITOR_PROGRAM.
						model.exhibitorPrograms = ExhibitorProgram.listFromReader(reader);
					}else if(TextUtils.equals(name, "social") && reader.peek() != JsonToken.NULL){
						model.social = ExhibitorSocial.listFromReader(reader);
					}else if(TextUtils.equals(name, "video") && reader.peek() != JsonToken.NULL){
						model.video = Video.listFromReader(reader);
					}else if(TextUtils.equals(name, "download") && reader.peek() != JsonToken.NULL){
						model.download = Download.listFromReader(reader);
					}else if(TextUtils.equals(name, "shopLink") && reader.peek() != JsonToken.NULL){
						model.shopLink = ShopLink.listFromReader(reader);
					}else if(TextUtils.equals(name, "pressRelease") && reader.peek() != JsonToken.NULL){
						model.pressRelease = Download.listFromReader(reader);
					}else if(TextUtils.equals(name, "labels") && reader.peek() != JsonToken.NULL){
						model.labels = getStringList(reader);
					}else if(TextUtils.equals(name, "jobOffer") && reader.peek() != JsonToken.NULL){
						model.jobOffer = Download.listFromReader(reader);
					}else{
						reader.skipValue();
					}
				}
				// Consumes the closing brace of the top-level object.
				reader.endObject();
			} catch (IOException e) {
			}
		}
		return model;
	}

	/**
	 * The reader must be positioned at the start of an array of strings or numbers. An empty array
	 * gives an empty mutable list. Location.fromReader uses this helper as well.
	 */
	private static List<String> getStringList(JsonReader reader) throws IOException {
		List<String> stringList = new ArrayList<>();
		reader.beginArray();
		while(reader.hasNext()){
			stringList.add(reader.nextString());
		}
		reader.endArray();
		return stringList;
	}

	/**
	 * Scans the top-level object for the key downloadType and returns its Download list at the
	 * first match, leaving the rest of the JSON unread. Returns null for empty input, a missing
	 * key, a key whose value is JSON null (skipped like any other key), or an IOException. For
	 * example, downloadType "pressRelease" returns the parsed press releases.
	 */
	public static List<Download> getExhibitorDownloads(String downloadJson, String downloadType) {

		if(!TextUtils.isEmpty(downloadJson)){
			JsonReader reader = new JsonReader(new StringReader(downloadJson));
			try {
				reader.beginObject();

				while(reader.hasNext()){
					String name = reader.nextName();
					if (TextUtils.equals(name, downloadType) && reader.peek() != JsonToken.NULL){
						return Download.listFromReader(reader);
					}
					// Reached for every non-matching key, and for a matching key whose value is
					// null.
					reader.skipValue();
				}
				reader.endObject();

			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Address can be filled from a Gson tree through GsonUtils or from a stream through
	 * JsonReader; both paths read the same ten keys.
	 */
	public static class Address {

		private String street;
		private String city;
		private String zip;
		private String tel;
		private String fax;
		private String countryIso3;
		private String email;
		private String pob;
		private String pobcity;
		private String pobzip;

		public String getStreet() {
			return street;
		}

		public String getCity() {
			return city;
		}

		public String getZip() {
			return zip;
		}

		public String getTel() {
			return tel;
		}

		public String getFax() {
			return fax;
		}

		public String getCountryIso3() {
			return countryIso3;
		}

		public String getEmail() {
			return email;
		}

		public String getPob() {
			return pob;
		}

		public String getPobcity() {
			return pobcity;
		}

		public String getPobzip() {
			return pobzip;
		}

		/**
		 * A null element gives null and not an empty Address.
		 */
		public static Address fromJson(JsonElement jsonElement) {
			Address address = null;
			if (jsonElement != null) {
				GsonUtils json = GsonUtils.getInstance();
				address = new Address();
				address.street = json.getString(jsonElement, "street");
				address.city = json.getString(jsonElement, "city");
				address.zip = json.getString(jsonElement, "zip");
				address.tel = json.getString(jsonElement, "tel");
				address.fax = json.getString(jsonElement, "fax");
				address.countryIso3 = json.getString(jsonElement, "countryIso3");
				address.email = json.getString(jsonElement, "email");
				address.pob = json.getString(jsonElement, "pob");
				address.pobcity = json.getString(jsonElement, "pobcity");
				address.pobzip = json.getString(jsonElement, "pobzip");
			}
			return address;
		}

		/**
		 * The reader must be at the start of an object. Values are read with nextString and
		 * unknown keys are skipped, so extra fields in the JSON are ignored.
		 */
		public static Address fromReader(JsonReader reader) throws IOException {
			Address address = new Address();

			reader.beginObject();
			while(reader.hasNext()){
				String name = reader.nextName();
				if(TextUtils.equals(name, "street")){
					address.street = reader.nextString();
				}else if(TextUtils.equals(name, "city")){
					address.city = reader.nextString();
				}else if(TextUtils.equals(name, "zip")){
					address.zip = reader.nextString();
				}else if(TextUtils.equals(name, "tel")){
					address.tel = reader.nextString();
				}else if(TextUtils.equals(name, "fax")){
					address.fax = reader.nextString();
				}else if(TextUtils.equals(name, "countryIso3")){
					address.countryIso3 = reader.nextString();
				}else if(TextUtils.equals(name, "email")){
					address.email = reader.nextString();
				}else if(TextUtils.equals(name, "pob")){
					address.pob = reader.nextString();
				}else if(TextUtils.equals(name, "pobcity")){
					address.pobcity = reader.nextString();
				}else if(TextUtils.equals(name, "pobzip")){
					address.pobzip = reader.nextString();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
			return address;
		}

	}

	/**
	 * Program entry with an id, a name and two icon fields, parsed by both the Gson and the
	 * streaming paths.
	 */
	public static class ExhibitorProgram {

		private String id;
		private String name;
		private String icon;
		private String iconLink;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getIcon() {
			return icon;
		}

		public String getIconLink() {
			return iconLink;
		}

		public static ExhibitorProgram fromJson(JsonElement jsonElement) {
			ExhibitorProgram model  = null;
			if (jsonElement != null) {
				GsonUtils json = GsonUtils.getInstance();
				model = new ExhibitorProgram();
				model.id = json.getString(jsonElement, "id");
				model.name = json.getString(jsonElement, "name");
				model.icon = json.getString(jsonElement, "icon");
				model.iconLink = json.getString(jsonElement, "iconLink");
			}
			return model;
		}

		/**
		 * A null array gives an empty list. Entries for which fromJson returns null are left out.
		 */
		public static List<ExhibitorProgram> listFromJson(JsonArray jsonArray) {
			List<ExhibitorProgram> models = new ArrayList<>();
			if(jsonArray != null){
				GsonUtils.getInstance();
				for (JsonElement jsonElement : jsonArray) {
					ExhibitorProgram model = fromJson(jsonElement);
					if(model != null){
						models.add(model);
					}
				}
			}
			return models;
		}

		/**
		 * Catches IOException itself and returns the partly filled program. Since the object is
		 * created before the try, the result is never null.
		 */
		public static ExhibitorProgram fromReader(JsonReader reader) {
			ExhibitorProgram pgm = new ExhibitorProgram();

			try{
				reader.beginObject();
				while(reader.hasNext()){
					String name = reader.nextName();
					if(TextUtils.equals(name, "id")){
						pgm.id = reader.nextString();
					}else if(TextUtils.equals(name, "name")){
						pgm.name = reader.nextString();
					}else if(TextUtils.equals(name, "icon")){
						pgm.icon = reader.nextString();
					}else if(TextUtils.equals(name, "iconLink")){
						pgm.iconLink = reader.nextString();
					}else{
						reader.skipValue();
					}
				}
				reader.endObject();
			}catch(IOException e){
			}
			return pgm;
		}

		/**
		 * Called by fromJson with the reader at the start of the exhibitorProgramm array. Each
		 * element is read by fromReader, which handles its own IOException.
		 */
		public static List<ExhibitorProgram> listFromReader(JsonReader reader) throws IOException {
			List<ExhibitorProgram> pgms = new ArrayList<>();

			reader.beginArray();
			while(reader.hasNext()){
				ExhibitorProgram pgm = fromReader(reader);
				if(pgm != null){
					pgms.add(pgm);
				}
			}
			reader.endArray();

			return pgms;
		}

	}

	/**
	 * Social network link, stored as a network name and a URL.
	 */
	public static class ExhibitorSocial {

		private String network;
		private String url;

		public String getNetwork() {
			return network;
		}

		public String getUrl() {
			return url;
		}

		public static List<ExhibitorSocial> listFromJson(JsonArray jsonArray) {
			List<ExhibitorSocial> models = new ArrayList<>();
			if(jsonArray != null){
				GsonUtils.getInstance();
				for (JsonElement jsonElement : jsonArray) {
					ExhibitorSocial model = fromJson(jsonElement);
					if(model != null){
						models.add(model);
					}
				}
			}
			return models;
		}

		public static ExhibitorSocial fromJson(JsonElement jsonElement) {
			ExhibitorSocial model  = null;
			if (jsonElement != null) {
				GsonUtils json = GsonUtils.getInstance();
				model = new ExhibitorSocial();
				model.network = json.getString(jsonElement, "network");
				model.url = json.getString(jsonElement, "url");
			}
			return model;
		}

		/**
		 * Catches IOException and returns the entries collected up to that point, so a broken
		 * array yields a shorter list rather than failing fromJson.
		 */
		public static List<ExhibitorSocial> listFromReader(JsonReader reader) {

			List<ExhibitorSocial> socials = new ArrayList<>();
			try{
				reader.beginArray();
				while(reader.hasNext()){
					ExhibitorSocial social = fromReader(reader);
					if(social != null){
						socials.add(social);
					}
				}
				reader.endArray();
			}catch(IOException e){
			}
			return socials;
		}
		/**
		 * The object is created before any read, so the method returns a possibly partly filled
		 * object and never null.
		 */
		public static ExhibitorSocial fromReader(JsonReader reader) {
			ExhibitorSocial social = null;

			try{
				social = new ExhibitorSocial();
				reader.beginObject();
				while(reader.hasNext()){
					String name = reader.nextName();
					if(TextUtils.equals(name, "network")){
						social.network = reader.nextString();
					}else if(TextUtils.equals(name, "url")){
						social.url = reader.nextString();
					}else{
						reader.skipValue();
					}
				}
				reader.endObject();
			}catch(IOException e){
			}

			return social;
		}

	}

	/**
	 * Being an ArrayList lets getHalls iterate it directly and lets fromReader add parsed entries
	 * without a wrapper.
	 */
	public static class Locations extends ArrayList<Location> {

		public static Locations fromReader(JsonReader reader) throws IOException {
			Locations locations = new Locations();

			reader.beginArray();
			while(reader.hasNext()){
				Location location = Location.fromReader(reader);
				if(location != null){
					locations.add(location);
				}
			}
			reader.endArray();

			return locations;
		}

	}

	/**
	 * One stand of the exhibitor. Besides hall, stand, booth and boothId, it names a main
	 * exhibitor and lists of represented and additional exhibitors.
	 */
	public static class Location {

		public static String TYPE_EXHIBITOR = "exhibitor";
		public static String TYPE_CSP = "csp";
		public static String TYPE_ZVU = "zvu";
		public static String TYPE_SAO = "sao";

		private String hall;
		private String stand;
		private String booth;
		private String boothId;
		private String type;
		private String mainExhibitor;
		private List<String> representedExhibitors;
		private List<String> additionalExhibitors;

		public String getHall() {
			return hall;
		}

		public String getStand() {
			return stand;
		}

		public String getBooth() {
			return booth;
		}

		public String getBoothId() {
			return boothId;
		}

		public void setHall(String hall) {
			this.hall = hall;
		}

		public void setStand(String stand) {
			this.stand = stand;
		}

		public void setBooth(String booth) {
			this.booth = booth;
		}

		public void setBoothId(String boothId) {
			this.boothId = boothId;
		}

		public String getType() {
			return type;
		}

		public String getMainExhibitor() {
			return mainExhibitor;
		}

		public List<String> getRepresentedExhibitors() {
			return representedExhibitors;
		}

		public List<String> getAdditionalExhibitors() {
			return additionalExhibitors;
		}

		/**
		 * The reader must be at the start of an object. Scalar keys use nextString. The two
		 * exhibitor-list keys go through the outer getStringList when not null; when null they
		 * fall to skipValue and stay null. Unlike the ExhibitorSocial helpers, this method passes
		 * IOException on to its caller.
		 */
		public static Location fromReader(JsonReader reader) throws IOException {
			Location location = new Location();

			reader.beginObject();
			while(reader.hasNext()){
				String name = reader.nextName();

				if(TextUtils.equals(name, "hall")){
					location.hall = reader.nextString();
				}else if(TextUtils.equals(name, "stand")){
					location.stand = reader.nextString();
				}else if(TextUtils.equals(name, "booth")){
					location.booth = reader.nextString();
				}else if(TextUtils.equals(name, "boothId")){
					location.boothId = reader.nextString();
				}else if(TextUtils.equals(name, "type")){
					location.type = reader.nextString();
				}else if(TextUtils.equals(name, "mainExhibitor")){
					location.mainExhibitor = reader.nextString();
				}else if(TextUtils.equals(name, "representedExhibitors") && reader.peek() != JsonToken.NULL){
					location.representedExhibitors = getStringList(reader);
				}else if(TextUtils.equals(name, "additionalExhibitors") && reader.peek() != JsonToken.NULL){
					location.additionalExhibitors = getStringList(reader);
				}else{
					reader.skipValue();
				}
			}

			reader.endObject();
			return location;
		}

	}
	
	/**
	 * Web shop link, stored as a title and a URL.
	 */
	public static class ShopLink {

		private String title;
		private String url;

		public String getTitle() {
			return title;
		}

		public String getURL() {
			return url;
		}

		public static List<ShopLink> listFromJson(JsonArray jsonArray) {
			List<ShopLink> models = new ArrayList<>();
			if(jsonArray != null){
				GsonUtils.getInstance();
				for (JsonElement jsonElement : jsonArray) {
					ShopLink model = fromJson(jsonElement);
					if(model != null){
						models.add(model);
					}
				}
			}
			return models;
		}

		public static ShopLink fromJson(JsonElement jsonElement) {
			ShopLink model  = null;
			if (jsonElement != null) {
				GsonUtils json = GsonUtils.getInstance();
				model = new ShopLink();
				model.title = json.getString(jsonElement, "title");
				model.url = json.getString(jsonElement, "url");
			}
			return model;
		}

		/**
		 * Adds each element without a null check; fromReader creates its object before reading, so
		 * it never returns null.
		 */
		public static List<ShopLink> listFromReader(JsonReader reader) throws IOException {

				List<ShopLink> downloads = new ArrayList<>();

				reader.beginArray();
				while(reader.hasNext()){
					downloads.add(fromReader(reader));
				}
				reader.endArray();

				return downloads;
			}

		/**
		 * Catches IOException and returns the partly filled link; title or url stays null when its
		 * key is absent.
		 */
		public static ShopLink fromReader(JsonReader reader) {
			ShopLink shopLink = null;

			try{
				shopLink = new ShopLink();
				reader.beginObject();
				while(reader.hasNext()){
					String name = reader.nextName();
					if(TextUtils.equals(name, "title")){
						shopLink.title = reader.nextString();
					}else if(TextUtils.equals(name, "url")){
						shopLink.url = reader.nextString();
					}else{
						reader.skipValue();
					}
				}
				reader.endObject();
			}catch(IOException e){
			}

			return shopLink;
		}
	}
}
