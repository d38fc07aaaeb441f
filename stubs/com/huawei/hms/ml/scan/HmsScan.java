// Stand-in for Huawei Scan Kit (not served by any registry): one decoded code. Its value comes
// from ZXing's readers, and its form and structured content from ZXing's result parsers.
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HmsScan implements Parcelable {
    public static final int ALL_SCAN_TYPE = 0;
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int AZTEC_SCAN_TYPE = 1 << 1;
    public static final int DATAMATRIX_SCAN_TYPE = 1 << 2;
    public static final int PDF417_SCAN_TYPE = 1 << 3;
    public static final int CODE39_SCAN_TYPE = 1 << 4;
    public static final int CODE93_SCAN_TYPE = 1 << 5;
    public static final int CODE128_SCAN_TYPE = 1 << 6;
    public static final int EAN13_SCAN_TYPE = 1 << 7;
    public static final int EAN8_SCAN_TYPE = 1 << 8;
    public static final int ITF14_SCAN_TYPE = 1 << 9;
    public static final int UPCCODE_A_SCAN_TYPE = 1 << 10;
    public static final int UPCCODE_E_SCAN_TYPE = 1 << 11;
    public static final int CODABAR_SCAN_TYPE = 1 << 12;

    /** ZXing's format for each type bit, in bit order. */
    static final BarcodeFormat[] FORMATS = {BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR};

    public static final int PURE_TEXT_FORM = 1;
    public static final int SMS_FORM = 2;
    public static final int WIFI_CONNECT_INFO_FORM = 3;
    public static final int EMAIL_CONTENT_FORM = 4;
    public static final int URL_FORM = 5;
    public static final int TEL_PHONE_NUMBER_FORM = 6;
    public static final int LOCATION_COORDINATE_FORM = 7;
    public static final int CONTACT_DETAIL_FORM = 8;
    public static final int EVENT_INFO_FORM = 9;
    public static final int DRIVER_INFO_FORM = 10;
    public static final int ISBN_NUMBER_FORM = 11;
    public static final int ARTICLE_NUMBER_FORM = 12;

    private final String originalValue;
    private final int scanType;
    private final Rect borderRect;
    private int scanTypeForm = PURE_TEXT_FORM;
    private Object content;
    /**
     * Nothing in these stubs assigns this field, so getOriginalBitmap gives null unless a caller
     * sets it.
     */
    public Bitmap originalBitmap;

    public HmsScan(String originalValue, int scanType, Rect borderRect) {
        this.originalValue = originalValue;
        this.scanType = scanType;
        this.borderRect = borderRect;
        parse(ResultParser.parseResult(new Result(originalValue, null, null, format(scanType))));
    }

    /** The ZXing format of a single type bit, or null. */
    public static BarcodeFormat format(int scanType) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (scanType == 1 << i) {
                return FORMATS[i];
            }
        }
        return null;
    }

    public static int type(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == format) {
                return 1 << i;
            }
        }
        return ALL_SCAN_TYPE;
    }

    private static String first(String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }

    private static String at(String[] values, int i) {
        return values == null || values.length <= i ? null : values[i];
    }

    private void parse(ParsedResult parsed) {
        switch (parsed.getType()) {
            case SMS:
                SMSParsedResult sms = (SMSParsedResult) parsed;
                set(SMS_FORM, new SmsContent(sms.getBody(), first(sms.getNumbers())));
                break;
            case WIFI:
                WifiParsedResult wifi = (WifiParsedResult) parsed;
                set(WIFI_CONNECT_INFO_FORM, new WiFiConnectionInfo(wifi.getSsid(), wifi.getNetworkEncryption(), wifi.getPassword()));
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
                set(EMAIL_CONTENT_FORM, new EmailContent(first(email.getTos()), null, email.getBody(), email.getSubject()));
                break;
            case URI:
                URIParsedResult uri = (URIParsedResult) parsed;
                set(URL_FORM, new LinkUrl(uri.getURI(), uri.getTitle()));
                break;
            case TEL:
                set(TEL_PHONE_NUMBER_FORM, new TelPhoneNumber(((TelParsedResult) parsed).getNumber(), null));
                break;
            case GEO:
                GeoParsedResult geo = (GeoParsedResult) parsed;
                set(LOCATION_COORDINATE_FORM, new LocationCoordinate(geo.getLatitude(), geo.getLongitude()));
                break;
            case ADDRESSBOOK:
                set(CONTACT_DETAIL_FORM, new ContactDetail((AddressBookParsedResult) parsed));
                break;
            case CALENDAR:
                set(EVENT_INFO_FORM, new EventInfo((CalendarParsedResult) parsed));
                break;
            case ISBN:
                scanTypeForm = ISBN_NUMBER_FORM;
                break;
            case PRODUCT:
                scanTypeForm = ARTICLE_NUMBER_FORM;
                break;
            default:
                // An AAMVA driver licence (PDF417): "@", a header line with "ANSI " that ends in
                // the subfile "DL" and its first element, then an element a line, each a
                // three-letter id before its value.
                if (originalValue.startsWith("@") && originalValue.contains("ANSI ")) {
                    Map<String, String> elements = new HashMap<>();
                    for (String line : originalValue.split("[\\r\\n]+")) {
                        if (line.contains("ANSI ") || line.startsWith("DL")) {
                            line = line.substring(line.contains("ANSI ") ? line.lastIndexOf("DL") + 2 : 2);
                        }
                        if (line.length() > 3) {
                            elements.put(line.substring(0, 3), line.substring(3).trim());
                        }
                    }
                    set(DRIVER_INFO_FORM, new DriverInfo(elements));
                }
                break;
        }
    }

    private void set(int form, Object content) {
        this.scanTypeForm = form;
        this.content = content;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    public Rect getBorderRect() {
        return borderRect;
    }

    public int getScanTypeForm() {
        return scanTypeForm;
    }

    /**
     * Every content getter casts the one shared content field. Asking for a form the scan does not
     * have throws ClassCastException, or gives null for plain text, ISBN and product codes, whose
     * content is never set. The library's getters give null for a form the scan lacks.
     */
    public SmsContent getSmsContent() {
        return (SmsContent) content;
    }

    public WiFiConnectionInfo getWiFiConnectionInfo() {
        return (WiFiConnectionInfo) content;
    }

    public EmailContent getEmailContent() {
        return (EmailContent) content;
    }

    public LinkUrl getLinkUrl() {
        return (LinkUrl) content;
    }

    public TelPhoneNumber getTelPhoneNumber() {
        return (TelPhoneNumber) content;
    }

    public LocationCoordinate getLocationCoordinate() {
        return (LocationCoordinate) content;
    }

    public DriverInfo getDriverInfo() {
        return (DriverInfo) content;
    }

    public ContactDetail getContactDetail() {
        return (ContactDetail) content;
    }

    public EventInfo getEventInfo() {
        return (EventInfo) content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the value, type and border go into the parcel. CREATOR runs the constructor again,
        // so form and content are parsed anew and originalBitmap is not carried across.
        dest.writeString(originalValue);
        dest.writeInt(scanType);
        dest.writeParcelable(borderRect, flags);
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in.readString(), in.readInt(), in.readParcelable(Rect.class.getClassLoader()));
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };

    public static class SmsContent {
        private final String msgContent, destPhoneNumber;

        SmsContent(String msgContent, String destPhoneNumber) {
            this.msgContent = msgContent;
            this.destPhoneNumber = destPhoneNumber;
        }

        public String getMsgContent() {
            return msgContent;
        }

        public String getDestPhoneNumber() {
            return destPhoneNumber;
        }
    }

    public static class WiFiConnectionInfo {
        private final String ssidNumber, cipherMode, password;

        WiFiConnectionInfo(String ssidNumber, String cipherMode, String password) {
            this.ssidNumber = ssidNumber;
            this.cipherMode = cipherMode;
            this.password = password;
        }

        public String getSsidNumber() {
            return ssidNumber;
        }

        public String getCipherMode() {
            return cipherMode;
        }

        public String getPassword() {
            return password;
        }
    }

    public static class EmailContent {
        private final String addressInfo, addressType, bodyInfo, subjectInfo;

        EmailContent(String addressInfo, String addressType, String bodyInfo, String subjectInfo) {
            this.addressInfo = addressInfo;
            this.addressType = addressType;
            this.bodyInfo = bodyInfo;
            this.subjectInfo = subjectInfo;
        }

        public String getAddressInfo() {
            return addressInfo;
        }

        public String getAddressType() {
            return addressType;
        }

        public String getBodyInfo() {
            return bodyInfo;
        }

        public String getSubjectInfo() {
            return subjectInfo;
        }
    }

    public static class LinkUrl {
        private final String linkValue, theme;

        LinkUrl(String linkValue, String theme) {
            this.linkValue = linkValue;
            this.theme = theme;
        }

        public String getLinkValue() {
            return linkValue;
        }

        public String getTheme() {
            return theme;
        }
    }

    public static class TelPhoneNumber {
        private final String telPhoneNumber, useType;

        TelPhoneNumber(String telPhoneNumber, String useType) {
            this.telPhoneNumber = telPhoneNumber;
            this.useType = useType;
        }

        public String getTelPhoneNumber() {
            return telPhoneNumber;
        }

        public String getUseType() {
            return useType;
        }
    }

    public static class LocationCoordinate {
        private final double latitude, longitude;

        LocationCoordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /** AAMVA elements by their three-letter ids. */
    public static class DriverInfo {
        private final Map<String, String> e;

        DriverInfo(Map<String, String> elements) {
            this.e = elements;
        }

        public String getAvenue() {
            return e.get("DAG");
        }

        public String getCertificateNumber() {
            return e.get("DAQ");
        }

        public String getCertificateType() {
            return e.get("DCA");
        }

        public String getCity() {
            return e.get("DAI");
        }

        public String getDateOfBirth() {
            return e.get("DBB");
        }

        public String getCountryOfIssue() {
            return e.get("DCG");
        }

        public String getDateOfExpire() {
            return e.get("DBA");
        }

        public String getEyeColor() {
            return e.get("DAY");
        }

        public String getWeightRange() {
            return e.get("DCE");
        }

        public String getHeight() {
            return e.get("DAU");
        }

        public String getHairColor() {
            return e.get("DAZ");
        }

        public String getMiddleName() {
            return e.get("DAD");
        }

        public String getFamilyName() {
            return e.get("DCS");
        }

        public String getDateOfIssue() {
            return e.get("DBD");
        }

        public String getGivenName() {
            return e.containsKey("DAC") ? e.get("DAC") : e.get("DCT");
        }

        public String getSex() {
            return e.get("DBC");
        }

        public String getZipCode() {
            return e.get("DAK");
        }

        public String getProvince() {
            return e.get("DAJ");
        }
    }

    public static class ContactDetail {
        private final AddressBookParsedResult r;

        ContactDetail(AddressBookParsedResult r) {
            this.r = r;
        }

        public String[] getContactLinks() {
            return r.getURLs();
        }

        public PeopleName getPeopleName() {
            return new PeopleName(first(r.getNames()), r.getPronunciation());
        }

        public String getTitle() {
            return r.getTitle();
        }

        public String getCompany() {
            return r.getOrg();
        }

        public String getNote() {
            return r.getNote();
        }

        public List<AddressInfo> getAddressesInfos() {
            String[] addresses = r.getAddresses();
            if (addresses == null) {
                return null;
            }
            List<AddressInfo> list = new ArrayList<>();
            for (int i = 0; i < addresses.length; i++) {
                list.add(new AddressInfo(at(r.getAddressTypes(), i), new String[]{addresses[i]}));
            }
            return list;
        }

        public List<EmailContent> getEmailContents() {
            String[] emails = r.getEmails();
            if (emails == null) {
                return null;
            }
            List<EmailContent> list = new ArrayList<>();
            for (int i = 0; i < emails.length; i++) {
                list.add(new EmailContent(emails[i], at(r.getEmailTypes(), i), null, null));
            }
            return list;
        }

        public List<TelPhoneNumber> getTelPhoneNumbers() {
            String[] phones = r.getPhoneNumbers();
            if (phones == null) {
                return null;
            }
            List<TelPhoneNumber> list = new ArrayList<>();
            for (int i = 0; i < phones.length; i++) {
                list.add(new TelPhoneNumber(phones[i], at(r.getPhoneTypes(), i)));
            }
            return list;
        }
    }

    /** ZXing gives a contact's name whole; the parts it does not split stay null. */
    public static class PeopleName {
        private final String fullName, spelling;

        PeopleName(String fullName, String spelling) {
            this.fullName = fullName;
            this.spelling = spelling;
        }

        public String getFamilyName() {
            return null;
        }

        public String getGivenName() {
            return null;
        }

        public String getMiddleName() {
            return null;
        }

        public String getFullName() {
            return fullName;
        }

        public String getNamePrefix() {
            return null;
        }

        public String getNameSuffix() {
            return null;
        }

        public String getSpelling() {
            return spelling;
        }
    }

    public static class AddressInfo {
        private final String addressType;
        private final String[] addressDetails;

        AddressInfo(String addressType, String[] addressDetails) {
            this.addressType = addressType;
            this.addressDetails = addressDetails;
        }

        public String getAddressType() {
            return addressType;
        }

        public String[] getAddressDetails() {
            return addressDetails;
        }
    }

    public static class EventInfo {
        private final CalendarParsedResult r;

        EventInfo(CalendarParsedResult r) {
            this.r = r;
        }

        public String getAbstractInfo() {
            return r.getDescription();
        }

        public String getTheme() {
            return r.getSummary();
        }

        public String getPlaceInfo() {
            return r.getLocation();
        }

        public String getCondition() {
            return null;
        }

        public String getSponsor() {
            return r.getOrganizer();
        }

        public EventTime getBeginTime() {
            return new EventTime(r.getStart());
        }

        public EventTime getCloseTime() {
            return new EventTime(r.getEnd());
        }
    }

    /** A point in time; an event without an end time gives one with no fields set. */
    public static class EventTime {
        private final Calendar c = Calendar.getInstance();
        private final Date date;

        EventTime(Date date) {
            this.date = date;
            if (date != null) {
                c.setTime(date);
            }
        }

        private int field(int field) {
            return date == null ? 0 : c.get(field);
        }

        public String getOriginalValue() {
            return date == null ? "" : String.format("%tY%<tm%<tdT%<tH%<tM%<tS", date);
        }

        public int getDay() {
            return field(Calendar.DAY_OF_MONTH);
        }

        public int getHours() {
            return field(Calendar.HOUR_OF_DAY);
        }

        public int getMinutes() {
            return field(Calendar.MINUTE);
        }

        public int getMonth() {
            return date == null ? 0 : c.get(Calendar.MONTH) + 1;
        }

        public int getYear() {
            return field(Calendar.YEAR);
        }

        public int getSeconds() {
            return field(Calendar.SECOND);
        }
    }
}
