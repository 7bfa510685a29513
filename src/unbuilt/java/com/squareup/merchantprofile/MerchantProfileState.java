/*
 * Holds the editable merchant profile as mutable fields and moves it between three forms: a server
 * response via loadFrom, an Android Bundle via the Mortar Bundler callbacks onLoad and onSave, and
 * a MerchantProfileSnapshot via toSnapshot. Two BehaviorSubjects push changes out. One carries the
 * latest temporary logo bitmap; the other carries the pair of mobile-business flag and address and
 * is fed by every path that changes either part. Because both parts are private, they change only
 * through setMobileBusiness, setAddress, loadFrom or a restore, which keeps the emitted pair in
 * step with the fields. Server language tags become display names through a four-entry map built
 * from resources in both constructors.
 */
package com.squareup.merchantprofile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.squareup.BundleKey;
import com.squareup.CountryCode;
import com.squareup.address.Address;
import com.squareup.sdk.reader.api.R;
import com.squareup.server.account.MerchantProfileResponse;
import com.squareup.settings.server.MerchantProfileSettings;
import com.squareup.ui.Bitmaps;
import com.squareup.util.Colors;
import com.squareup.util.Strings;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

import kotlin.Pair;

import shadow.com.google.gson.Gson;
import shadow.mortar.MortarScope;
import shadow.mortar.bundler.Bundler;

/**
 * Merchant profile state that can be stored in a single Bundle.
 */
public class MerchantProfileState implements Bundler {
  /**
   * A BehaviorSubject so that late subscribers still receive the latest
   * temporary logo bitmap, if there is one.
   */
  private final BehaviorSubject<Bitmap> tempLogoBitmap = BehaviorSubject.create();

  /**
   * Pair<isMobileBusiness, address>
   */
  private final BehaviorSubject<Pair<Boolean, Address>> businessAddressRelay =
      BehaviorSubject.create();

  /**
   * Public fields are read and written directly by other code; logo, mobileBusiness and address
   * are private and change only through methods that also feed a subject or the logo bitmap.
   */
  public boolean appearInMarket;
  public String businessName;
  public String nickname;
  public String profileImageUrl;
  public String featuredImageUrl;
  public int featuredImageWidth;
  public int featuredImageHeight;
  private File logo;
  private boolean mobileBusiness;
  public int cardColor;
  private Address address;
  public ContactInfo contactInfo;
  public String description;
  public boolean publishItems;
  public boolean photoOnReceipt;
  public Uri pendingFeaturedImage;
  public int pendingFeaturedImageWidth;
  public int pendingFeaturedImageHeight;
  public String timeZone;
  public String preferredLanguage;
  /**
   * Maps a Locale to its display name; filled once with four entries in each constructor and
   * afterwards only read by translateLanguageCode.
   */
  private final HashMap<Locale, String> languageMap;
  /**
   * Not taken by the long constructor and not part of the snapshot; only loadFrom and
   * restoreInstanceState set it, otherwise it stays null.
   */
  public String preferredLanguageDisplayName;

  /**
   * Bundle keys shared by saveInstanceState and restoreInstanceState; each value must be read back
   * under the key it was written with, and the strings need not match the field names, as
   * APPEAR_IN_DIRECTORY for appearInMarket and FEATURED_IMAGE for the pending image show.
   */
  private static final String APPEAR_IN_DIRECTORY = "APPEAR_IN_DIRECTORY";
  private static final String BUSINESS_NAME = "BUSINESS_NAME";
  private static final String NICKNAME = "NICKNAME";
  private static final String PROFILE_IMAGE = "PROFILE_IMAGE";
  private static final String LOGO = "LOGO";
  private static final String MOBILE_BUSINESS = "MOBILE_BUSINESS";
  private static final String ADDRESS = "ADDRESS";
  private static final String CARD_COLOR = "CARD_COLOR";
  private static final String CONTACT_INFO = "CONTACT_INFO";
  private static final String DESCRIPTION = "DESCRIPTION";
  private static final String PUBLISH_ITEMS = "PUBLISH_ITEMS";
  private static final String PHOTO_ON_RECEIPT = "PHOTO_ON_RECEIPT";
  private static final String PENDING_FEATURED_IMAGE = "FEATURED_IMAGE";
  private static final String PENDING_FEATURED_IMAGE_WIDTH = "PENDING_FEATURED_IMAGE_WIDTH";
  private static final String PENDING_FEATURED_IMAGE_HEIGHT = "PENDING_FEATURED_IMAGE_HEIGHT";
  private static final String FEATURED_IMAGE_URL = "FEATURED_IMAGE_URL";
  private static final String FEATURED_IMAGE_WIDTH = "FEATURED_IMAGE_WIDTH";
  private static final String FEATURED_IMAGE_HEIGHT = "FEATURED_IMAGE_HEIGHT";
  private static final String TIME_ZONE = "TIME_ZONE";
  private static final String PREFERRED_LANGUAGE = "PREFERRED_LANGUAGE";
  private static final String PREFERRED_LANGUAGE_DISPLAY_NAME = "PREFERRED_LANGUAGE_DISPLAY_NAME";

  /**
   * Address and ContactInfo are stored through these Gson-backed keys rather than with a direct
   * Bundle put, so both constructors must build them from the Gson they receive.
   */
  private final BundleKey<Address> addressBundleKey;
  private final BundleKey<ContactInfo> contactInfoBundleKey;

  /**
   * Fills every field from its arguments except preferredLanguageDisplayName, and pushes nothing
   * to either subject, so businessAddress() emits nothing until a setter, loadFrom or a restore
   * runs.
   */
  public MerchantProfileState(Boolean appearInMarket, String businessName, String nickname,
      String profileImageUrl, String featuredImageUrl, int featuredImageWidth,
      int featuredImageHeight, File logo, boolean mobileBusiness, int cardColor, Address address,
      ContactInfo contactInfo, String description, boolean publishItems, boolean photoOnReceipt,
      Uri pendingFeaturedImage, int pendingFeaturedImageWidth, int pendingFeaturedImageHeight,
      String timeZone, String preferredLanguage, Resources resources, Gson gson) {
    this.appearInMarket = appearInMarket;
    this.businessName = businessName;
    this.nickname = nickname;
    this.profileImageUrl = profileImageUrl;
    this.featuredImageUrl = featuredImageUrl;
    this.featuredImageWidth = featuredImageWidth;
    this.featuredImageHeight = featuredImageHeight;
    this.logo = logo;
    this.mobileBusiness = mobileBusiness;
    this.cardColor = cardColor;
    this.address = address;
    this.contactInfo = contactInfo;
    this.description = description;
    this.publishItems = publishItems;
    this.photoOnReceipt = photoOnReceipt;
    this.pendingFeaturedImage = pendingFeaturedImage;
    this.pendingFeaturedImageWidth = pendingFeaturedImageWidth;
    this.pendingFeaturedImageHeight = pendingFeaturedImageHeight;
    this.timeZone = timeZone;
    this.preferredLanguage = preferredLanguage;

    // The map keys are resource tag strings parsed by Locale.forLanguageTag, so lookups in
    // translateLanguageCode match by Locale equality rather than by the raw string.
    languageMap = new HashMap<>(4);
    languageMap.put(Locale.forLanguageTag(
            resources.getString(R.string.en_US_tag)),
            resources.getString(R.string.us_english));
    languageMap.put(Locale.forLanguageTag(
            resources.getString(R.string.es_US_tag)),
            resources.getString(R.string.espanol_estadounidense));
    languageMap.put(Locale.forLanguageTag(
            resources.getString(R.string.en_CA_tag)),
            resources.getString(R.string.canadian_english));
    languageMap.put(Locale.forLanguageTag(
            resources.getString(R.string.fr_CA_tag)),
            resources.getString(R.string.francais_canadien));

    addressBundleKey = BundleKey.json(gson, ADDRESS, Address.class);
    contactInfoBundleKey = BundleKey.json(gson, CONTACT_INFO, ContactInfo.class);
  }

  /**
   * Injection constructor: every profile field starts at its Java default (null, false or 0) until
   * loadFrom or onLoad fills it.
   */
  @Inject public MerchantProfileState(Gson gson, Resources resources) {
    addressBundleKey = BundleKey.json(gson, ADDRESS, Address.class);
    contactInfoBundleKey = BundleKey.json(gson, CONTACT_INFO, ContactInfo.class);

    languageMap = new HashMap<>(4);
    languageMap.put(Locale.forLanguageTag(
            resources.getString(R.string.en_US_tag)),
            resources.getString(R.string.us_english));
    languageMap.put(Locale.forLanguageTag(
            resources.getString(R.string.es_US_tag)),
            resources.getString(R.string.espanol_estadounidense));
    languageMap.put(Locale.forLanguageTag(
            resources.getString(R.string.en_CA_tag)),
            resources.getString(R.string.canadian_english));
    languageMap.put(Locale.forLanguageTag(
            resources.getString(R.string.fr_CA_tag)),
            resources.getString(R.string.francais_canadien));
  }

  /**
   * Picks the featured image URL: the first merchant image wins when that array is non-empty, then
   * the featured image's original URL, and null when neither exists.
   */
  private static String parseFeaturedImage(MerchantProfileResponse.Entity entity) {
    if (entity.merchant_images != null && entity.merchant_images.length > 0) {
      return entity.merchant_images[0].url;
    } else if (entity.featured_image != null) {
      return entity.featured_image.original_url;
    } else {
      return null;
    }
  }

  /**
   * The subject replays its latest value, so a new subscriber gets the current bitmap at once, and
   * distinctUntilChanged drops a repeat of an equal Bitmap.
   */
  public Observable<Bitmap> tempLogoBitmap() {
    return tempLogoBitmap.distinctUntilChanged();
  }

  /**
   * Same replay behaviour; a pair equal to the last one by Pair.equals on both parts is not
   * re-emitted, so calling setAddress twice with equal addresses notifies subscribers once.
   */
  public Observable<Pair<Boolean, Address>> businessAddress() {
    return businessAddressRelay.distinctUntilChanged();
  }

  public void setAddress(Address address) {
    this.address = address;
    // The flag is read from the field at this moment, so the pair combines the new address with
    // the current flag.
    businessAddressRelay.onNext(new Pair<>(mobileBusiness, address));
  }

  public Address getAddress() {
    return address;
  }

  public void setMobileBusiness(Boolean newValue) {
    mobileBusiness = newValue;
    // Pairs the new flag with the address already held, so a subscriber sees both parts even when
    // only one changed.
    businessAddressRelay.onNext(new Pair<>(mobileBusiness, address));
  }

  public Boolean isMobileBusiness() {
    return mobileBusiness;
  }

  public File getLocalLogo(){
    return logo;
  }

  // Use this to check whether or not this merchant has a logo, on either file or remote url.
  public boolean hasLogo() {
    return logo != null || !Strings.isBlank(profileImageUrl);
  }

  /**
   * The logo file and bitmap travel together: a file with a null bitmap, or the reverse, throws
   * before any field changes, while two non-null values or two nulls pass the check.
   */
  public void setLogo(File logo, Bitmap newBitmap) {
    if ((logo == null) != (newBitmap == null)) {
      throw new IllegalArgumentException("Both logo and bitmap must be null or non-null.");
    }

    this.logo = logo;
    // The file is stored first, then the bitmap goes through setTempLogoBitmap, which recycles any
    // bitmap the subject already holds.
    setTempLogoBitmap(newBitmap);
  }

  @Override public void onEnterScope(MortarScope scope) { }

  @Override public String getMortarBundleKey() {
    // Keyed by the runtime class name, so a subclass gets its own key while two instances of the
    // same class in one scope share one.
    return getClass().getName();
  }

  @Override public void onLoad(Bundle savedInstanceState) {
    // A null Bundle means nothing was saved, so fields keep whatever the constructor or loadFrom
    // set.
    if (savedInstanceState == null) {
      return;
    }

    restoreInstanceState(savedInstanceState);
  }

  @Override public void onSave(Bundle outState) {
    saveInstanceState(outState);
  }

  @Override public void onExitScope() { }

  /**
   * Save our properties to a state Bundle according to their String keys.
   */
  void saveInstanceState(Bundle outState) {
    outState.putBoolean(APPEAR_IN_DIRECTORY, appearInMarket);
    outState.putString(BUSINESS_NAME, businessName);
    outState.putString(NICKNAME, nickname);
    outState.putString(PROFILE_IMAGE, profileImageUrl);

    // LOGO is written only when a logo file exists; restoreInstanceState checks for the key to
    // decide whether to rebuild the File. The temporary logo bitmap is never written to the
    // Bundle.
    if (logo != null) {
      outState.putString(LOGO, logo.getPath());
    }

    outState.putBoolean(MOBILE_BUSINESS, mobileBusiness);
    outState.putInt(CARD_COLOR, cardColor);

    addressBundleKey.put(outState, address);
    contactInfoBundleKey.put(outState, contactInfo);

    outState.putString(DESCRIPTION, description);
    // The pending image and its two sizes are written only as a group and only when an image is
    // pending, so restore can test the single key and then read all three.
    if (pendingFeaturedImage != null) {
      outState.putParcelable(PENDING_FEATURED_IMAGE, pendingFeaturedImage);
      outState.putInt(PENDING_FEATURED_IMAGE_WIDTH, pendingFeaturedImageWidth);
      outState.putInt(PENDING_FEATURED_IMAGE_HEIGHT, pendingFeaturedImageHeight);
    }
    outState.putString(FEATURED_IMAGE_URL, featuredImageUrl);
    outState.putInt(FEATURED_IMAGE_WIDTH, featuredImageWidth);
    outState.putInt(FEATURED_IMAGE_HEIGHT, featuredImageHeight);

    outState.putBoolean(PUBLISH_ITEMS, publishItems);
    outState.putBoolean(PHOTO_ON_RECEIPT, photoOnReceipt);

    outState.putString(TIME_ZONE, timeZone);

    outState.putString(PREFERRED_LANGUAGE, preferredLanguage);
    outState.putString(PREFERRED_LANGUAGE_DISPLAY_NAME, preferredLanguageDisplayName);
  }

  /**
   * Restore our properties from a state Bundle according to their String keys.
   */
  void restoreInstanceState(Bundle savedInstanceState) {
    appearInMarket = savedInstanceState.getBoolean(APPEAR_IN_DIRECTORY);
    businessName = savedInstanceState.getString(BUSINESS_NAME);
    nickname = savedInstanceState.getString(NICKNAME);
    profileImageUrl = savedInstanceState.getString(PROFILE_IMAGE);

    // Without a saved LOGO key the current logo field is left as it is, not set to null.
    if (savedInstanceState.containsKey(LOGO)) {
      logo = new File(savedInstanceState.getString(LOGO));
    }

    cardColor = savedInstanceState.getInt(CARD_COLOR);

    contactInfo = contactInfoBundleKey.get(savedInstanceState);

    description = savedInstanceState.getString(DESCRIPTION);
    // Same grouping as in saveInstanceState: the two sizes are read only when the pending image
    // key is present, otherwise all three keep their current values.
    if (savedInstanceState.containsKey(PENDING_FEATURED_IMAGE)) {
      pendingFeaturedImage = savedInstanceState.getParcelable(PENDING_FEATURED_IMAGE);
      pendingFeaturedImageWidth = savedInstanceState.getInt(PENDING_FEATURED_IMAGE_WIDTH);
      pendingFeaturedImageHeight = savedInstanceState.getInt(PENDING_FEATURED_IMAGE_HEIGHT);
    }
    featuredImageUrl = savedInstanceState.getString(FEATURED_IMAGE_URL);
    featuredImageWidth = savedInstanceState.getInt(FEATURED_IMAGE_WIDTH);
    featuredImageHeight = savedInstanceState.getInt(FEATURED_IMAGE_HEIGHT);
    publishItems = savedInstanceState.getBoolean(PUBLISH_ITEMS);
    photoOnReceipt = savedInstanceState.getBoolean(PHOTO_ON_RECEIPT);

    // mobileBusiness and address are both restored before the relay emits, so subscribers never
    // see a pair that mixes restored and earlier values.
    mobileBusiness = savedInstanceState.getBoolean(MOBILE_BUSINESS);
    address = addressBundleKey.get(savedInstanceState);
    businessAddressRelay.onNext(new Pair<>(mobileBusiness, address));

    timeZone = savedInstanceState.getString(TIME_ZONE);
    preferredLanguage = savedInstanceState.getString(PREFERRED_LANGUAGE);
    preferredLanguageDisplayName = savedInstanceState.getString(PREFERRED_LANGUAGE_DISPLAY_NAME);
  }

  public void loadFrom(MerchantProfileResponse response, MerchantProfileSettings settings) {
    MerchantProfileResponse.Entity entity = response.entity;
    appearInMarket = entity.published;
    businessName = entity.name;
    nickname = entity.nickname;
    // A missing profile image gives a null URL, which hasLogo treats as having no remote logo.
    profileImageUrl = entity.profile_image != null ? entity.profile_image.original_url : null;

    featuredImageUrl = parseFeaturedImage(entity);
    // Sizes are read only when a URL was found; if it came from featured_image rather than
    // merchant_images, parseFeaturedImageDimensions sets nothing and the earlier sizes remain.
    if (!Strings.isBlank(featuredImageUrl)) {
      parseFeaturedImageDimensions(entity);
    }

    cardColor = Colors.parseHex(entity.card_color, Color.GRAY);
    CountryCode countryCode;
    // A blank country code falls back to US; any other value is parsed by
    // CountryCode.parseCountryCode.
    if (Strings.isBlank(entity.country_code)) {
      countryCode = CountryCode.US;
    } else {
      countryCode = CountryCode.parseCountryCode(entity.country_code);
    }
    contactInfo = new ContactInfo(
        entity.phone,
        entity.email,
        entity.facebook,
        entity.twitter,
        entity.website,
        entity.instagram);
    description = entity.bio;
    publishItems = entity.use_generated_menu;
    // The only value here taken from the settings object rather than the response entity.
    photoOnReceipt = settings.shouldUseCuratedImageForReceipt();
    mobileBusiness = entity.mobile_business;
    address = new Address(entity.street1, entity.street2, entity.city,
        entity.state, entity.postal_code, countryCode);
    // Emitted only after both mobileBusiness and the new Address are assigned, so the pair
    // reflects the fresh response.
    businessAddressRelay.onNext(new Pair<>(mobileBusiness, address));
    timeZone = entity.iana_time_zone;
    preferredLanguage = entity.preferred_language;
    // Derived from the same tag as preferredLanguage: a tag outside the four map keys yields null,
    // and a null or empty tag yields the empty string.
    preferredLanguageDisplayName = translateLanguageCode(entity.preferred_language);
  }

  private void parseFeaturedImageDimensions(MerchantProfileResponse.Entity entity) {
    if (entity.merchant_images != null && entity.merchant_images.length > 0) {
      featuredImageWidth = entity.merchant_images[0].width;
      featuredImageHeight = entity.merchant_images[0].height;
    }
  }

  /**
   * Builds a snapshot of this object's state.
   */
  public MerchantProfileSnapshot toSnapshot() {
    // Passes twenty values in constructor order; preferredLanguageDisplayName and the temporary
    // logo bitmap are not part of the snapshot.
    return new MerchantProfileSnapshot(
        appearInMarket,
        businessName,
        nickname,
        profileImageUrl,
        featuredImageUrl,
        featuredImageWidth,
        featuredImageHeight,
        logo,
        mobileBusiness,
        cardColor,
        address,
        contactInfo,
        description,
        publishItems,
        photoOnReceipt,
        pendingFeaturedImage,
        pendingFeaturedImageWidth,
        pendingFeaturedImageHeight,
        timeZone,
        preferredLanguage);
  }

  /**
   * Recycles the bitmap the subject currently holds, then publishes the new one; the first one is
   * published at once. Subscribers must stop drawing the old bitmap after a replacement.
   */
  private void setTempLogoBitmap(Bitmap newBitmap) {
    // hasValue is false before the first onNext, so the first bitmap is published with nothing to
    // recycle.
    if (!tempLogoBitmap.hasValue()) {
      tempLogoBitmap.onNext(newBitmap);
      return;
    }
    // The subject already holds a value, so firstElement receives it as soon as it subscribes on
    // this thread; the old bitmap is recycled and the new one published before the method returns.
    tempLogoBitmap()
        .firstElement()
        .subscribe(oldBitmap -> {
          Bitmaps.safeRecycle(oldBitmap);
          tempLogoBitmap.onNext(newBitmap);
        });
  }

  public String translateLanguageCode(String serverSetLanguageCode) {
    // Example: a tag whose Locale equals one of the four map keys returns that key's resource
    // display name; null or "" skips the lookup and returns "".
    if (serverSetLanguageCode != null && !serverSetLanguageCode.isEmpty()) {
      return languageMap.get(Locale.forLanguageTag(serverSetLanguageCode));
    }
    return "";
  }
}
