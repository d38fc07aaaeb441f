/*
 * Helpers for the scan plugin's files and results. They build target File objects, write a Bitmap
 * as a JPEG under a timestamped name and return its path, read a file back as a Base64 string, and
 * turn one decoded HmsScan into a fastjson JSONObject keyed by its content form. The methods share
 * no state, and each can be called on its own. The fragment calls parseResult first and then
 * getPicturePath, which adds an imgUrl when a picture is wanted. Failures are printed and turned
 * into an empty string or null rather than thrown.
 */
package com.syvemex.uniplugin_hwscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields; every method is static and keeps nothing between calls.
 */
public class FileUtils {
    /**
     * 获取要保存图片的File对象
     */
    public static File getSaveFile(Context context) {
        // The name is fixed, so every caller gets the same pic.jpg in the app's internal files
        // directory. Only the File object is built here; nothing is created on disk.
        return new File(context.getFilesDir(), "pic.jpg");
    }

    /**
     * 获取要保存文件的对象
     */
    public static File getSaveFileString(Context context, String sdFile, String fileName) {
        // sdFile is taken as a directory path, and mkdirs also creates any missing parent
        // directories.
        File files = new File(sdFile);
        if (!files.exists()) {
            files.mkdirs();
        }
        File fileNew = new File(files, fileName);
        // An existing file of the same name is deleted first, so the caller gets an empty file
        // rather than one holding old content.
        if (fileNew.exists()) {
            fileNew.delete();
        }
        try {
            // If creation fails, the exception is only printed and the File is still returned, so
            // the return value alone does not show success.
            fileNew.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The returned File points into sdFile under the given fileName.
        return fileNew;
    }

    /**
     * 保存图片到手机本地,并获取保存图片的路径
     */
    public static String getPicturePath(Bitmap bitmap, String sdFile) {
        // The name is the current time in milliseconds plus .jpg. Two calls within the same
        // millisecond produce the same name, and the second deletes the first one's file just
        // below.
        String fileName = System.currentTimeMillis() + ".jpg";
        File files = new File(sdFile);
        if (!files.exists()) {
            files.mkdirs();
        }
        File fileNew = new File(files, fileName);
        if (fileNew.exists()) {
            fileNew.delete();
        }
        try {
            fileNew.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The whole JPEG is built in memory and then written in one call. For a large bitmap, both
        // the pixels and the encoded bytes are held at once.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The bytes are JPEG at quality 100, as the ".jpg" name says.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        FileOutputStream fileOutputStream = null;
        try {
            // Opening a FileOutputStream truncates the file created above. On success the stream
            // is closed inside the try; the catch closes it only on the failure path.
            fileOutputStream = new FileOutputStream(fileNew);
            fileOutputStream.flush();
            fileOutputStream.write(outputStream.toByteArray());
            fileOutputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
            // A picture that could not be written is closed and gives no path.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            // An empty string, not null, marks failure. The fragment puts this value unchanged
            // into both imgUrl and path.
            return "";
        }
        // getPath returns the path as it was built from sdFile, so it is absolute only when sdFile
        // was. The fragment passes getFilesDir().getAbsolutePath().
        return fileNew.getPath();
    }

    /**
     * 将图片转换成Base64格式
     */
    public static String imageToBase64(String path) {
        // A null or empty path returns null without touching the file system. Any read failure
        // below also leaves result null.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        // The array is sized by available() and filled with one read call. Base64.DEFAULT breaks
        // the output into lines of 76 characters, so a long image gives a multi-line string.
        try {
            is = new FileInputStream(path);
            //创建一个字符流大小的数组。
            data = new byte[is.available()];
            //读入数组
            is.read(data);
            //用默认的编码格式进行编码
            result = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {

            // Any Exception is caught, a missing file included, so callers see only a null result.
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, whether reading succeeded or not.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /*
     *
     * params:
     * 	(1)
     * 		返回值：
     * 		new JSONObject()
     * 			scanType:
     * 				扫描类型：wifi、sms......
     * 			imgUrl:
     * 				图片地址
     * 		(2-1) 格式为 WIFI
     * 			ssidNumber:
     * 				wifi名称
     * 			cipherMode:
     * 				加密方式
     * 			password:
     * 				WiFi密码
     * 			imgUrl:
     * 				图片地址
     * 		(2-2) 格式为 sms 短信
     * 			msgContent:
     * 				短信内容
     * 			destPhoneNumber:
     * 				接收短信的手机号
     * 			imgUrl:
     * 				图片地址
     * 		(2-3) 格式为 email 邮箱
     * 			AddressType:
     * 				邮件地址类型
     * 			addressInfo:
     * 				邮件地址
     * 			BodyInfo:
     * 				邮件正文
     * 			SubjectInfo
     * 				邮件主题
     * 			imgUrl:
     * 				图片地址
     * 		(2-4) 格式为 url 网址链接
     * 			LinkValue:
     * 				跳转网址
     * 			Theme:
     * 				网址主题
     * 			imgUrl:
     * 				图片地址
     * 		(2-5) 格式为 tel_phone 电话
     * 			UseType:
     * 				电话号码类型
     * 			TelPhoneNumber:
     * 				电话号码
     * 			imgUrl:
     * 				图片地址
     * 		(2-6) 格式为 event_info 日程
     * 			AbstractInfo:
     * 				摘要信息
     * 			Theme:
     * 				日程主题
     * 			PlaceInfo:
     * 				事项地点
     * 			Sponsor:
     * 				日程发起人
     * 			Condition:
     * 				宜/忌
     * 			startTime:
     * 				开始时间
     * 			OriginalValue
     * 				服务返回给用户的原始值
     * 			Day
     * 				日
     * 			Hours
     * 				时
     * 			Minutes
     * 				分
     * 			Month
     * 				月
     * 			Year
     * 				年
     * 			Seconds
     * 				秒
     *  		closeTime:
     *  			结束时间
     * 			OriginalValue
     *  			服务返回给用户的原始值
     * 			Day
     *  			日
     *	 		Hours
     * 				时
     *	 		Minutes
     * 				分
     * 			Month
     * 				月
     * 			Year
     * 				年
     * 			Seconds
     * 				秒
     *  		imgUrl:
     * 				图片地址
     * 		(2-7) 格式为 location 地理位置
     * 			Latitude:
     * 				纬度
     *  		Longitude:
     * 				经度
     *  		imgUrl:
     * 				图片地址
     * 		(2-8) 格式为 contact_detail 联系人信息
     * 			ContactLinks:
     * 				联系人url地址列表
     * 			peopleName
     * 				ContactPeopleName名字详情
     * 			Title
     * 				工作职位/描述
     * 			Company
     * 				公司
     * 			Note
     * 				联系人备注信息
     * 			AddressesInfos
     * 				地址描述
     * 			EmailContents
     * 				联系人邮件地址
     * 			TelPhoneNumbers
     * 				联系人电话号码
     * 			imgUrl:
     * 				图片地址
     * 		(2-9) 格式为 driver 驾驶证信息
     * 			CertificateNumber:
     * 				驾驶证号
     * 			CertificateType:
     * 				类型
     * 			DateOfBirth:
     * 				生日
     * 			CountryOfIssue:
     * 				国家
     * 			DateOfExpire:
     * 				过期时间
     * 			EyeColor:
     * 				眼睛颜色
     * 			WeightRange:
     * 				重量
     * 			Height:
     * 				身高
     * 			HairColor:
     * 				毛发颜色
     * 			MiddleName:
     * 				中间名
     * 			FamilyName:
     * 				姓
     * 			DateOfIssue:
     * 				发证时间
     * 			GivenName:
     * 				名
     * 			Sex:
     * 				性别
     * 			ZipCode:
     * 				邮编
     * 			Province:
     * 				省
     * 			Avenue:
     * 				路名
     * 			City:
     * 				城市
     *          imgUrl:
     * 				图片地址
     * 		(2-10) 格式为 isbn 规范书号
     * 			scanType:
     * 				isbn
     * 			imgUrl:
     * 				图片地址
     * 			message:
     * 				码值
     * 		(2-11) 格式为 text 文本
     * 			scanType:
     * 				text
     * 			imgUrl:
     * 				图片地址
     * 			message:
     * 				码值
     * 		(2-12) 格式为 article 商品信息
     * 			scanType:
     * 				article
     * 			imgUrl:
     * 				图片地址
     * 			message:
     * 				码值
     */
    public static JSONObject parseResult(HmsScan result) {
        // Each branch sets scanType and copies the fields of one content form. A form that matches
        // none of the branches gives an empty object with no scanType key. The imgUrl key listed
        // above is not set here; the fragment adds it after saving the picture.
        JSONObject data = new JSONObject();
        // getScanTypeForm is read again for each comparison, and the chain stops at the first
        // equal form, so only one set of keys is ever written.
        if (result.getScanTypeForm() == HmsScan.SMS_FORM) {
            data.put("scanType", "sms");
            HmsScan.SmsContent smsContent = result.getSmsContent();
            // Values go in as the getters return them, null included. fastjson keeps a null entry
            // in the map but by default leaves it out when serializing.
            data.put("msgContent",smsContent.getMsgContent());
            data.put("destPhoneNumber",smsContent.getDestPhoneNumber());
        } else if (result.getScanTypeForm() == HmsScan.WIFI_CONNECT_INFO_FORM) {
            data.put("scanType", "wifi");
            HmsScan.WiFiConnectionInfo wiFiConnectionInfo = result.getWiFiConnectionInfo();
            data.put("ssidNumber",wiFiConnectionInfo.getSsidNumber());
            data.put("cipherMode",wiFiConnectionInfo.getCipherMode());
            data.put("password",wiFiConnectionInfo.getPassword());
        } else if (result.getScanTypeForm() == HmsScan.EMAIL_CONTENT_FORM) {
            data.put("scanType", "email");
            HmsScan.EmailContent emailContent = result.getEmailContent();
            data.put("addressInfo",emailContent.getAddressInfo());
            // Key case is not uniform: addressInfo here starts lower case, while the neighbouring
            // keys start upper case. Consumers must match each key exactly.
            data.put("AddressType",emailContent.getAddressType());
            data.put("BodyInfo",emailContent.getBodyInfo());
            data.put("SubjectInfo",emailContent.getSubjectInfo());
        } else if (result.getScanTypeForm() == HmsScan.URL_FORM) {
            data.put("scanType", "url");
            HmsScan.LinkUrl linkUrl = result.getLinkUrl();
            data.put("LinkValue",linkUrl.getLinkValue());
            data.put("Theme",linkUrl.getTheme());
        } else if (result.getScanTypeForm() == HmsScan.TEL_PHONE_NUMBER_FORM) {
            data.put("scanType", "tel_phone");
            HmsScan.TelPhoneNumber telPhoneNumber = result.getTelPhoneNumber();
            data.put("TelPhoneNumber",telPhoneNumber.getTelPhoneNumber());
            data.put("UseType",telPhoneNumber.getUseType());
        } else if (result.getScanTypeForm() == HmsScan.LOCATION_COORDINATE_FORM) {
            data.put("scanType", "location");
            HmsScan.LocationCoordinate locationCoordinate = result.getLocationCoordinate();
            // Latitude and Longitude go in as numeric values, not strings.
            data.put("Latitude",locationCoordinate.getLatitude());
            data.put("Longitude",locationCoordinate.getLongitude());
        } else if (result.getScanTypeForm() == HmsScan.DRIVER_INFO_FORM) {
            data.put("scanType", "driver");
            HmsScan.DriverInfo driverInfo = result.getDriverInfo();
            // Eighteen driver fields are copied flat. Each key is the getter name without its get
            // prefix.
            data.put("Avenue",driverInfo.getAvenue());
            data.put("CertificateNumber",driverInfo.getCertificateNumber());
            data.put("CertificateType",driverInfo.getCertificateType());
            data.put("City",driverInfo.getCity());
            data.put("DateOfBirth",driverInfo.getDateOfBirth());
            data.put("CountryOfIssue",driverInfo.getCountryOfIssue());
            data.put("DateOfExpire",driverInfo.getDateOfExpire());
            data.put("EyeColor",driverInfo.getEyeColor());
            data.put("WeightRange",driverInfo.getWeightRange());
            data.put("Height",driverInfo.getHeight());
            data.put("HairColor",driverInfo.getHairColor());
            data.put("MiddleName",driverInfo.getMiddleName());
            data.put("FamilyName",driverInfo.getFamilyName());
            data.put("DateOfIssue",driverInfo.getDateOfIssue());
            data.put("GivenName",driverInfo.getGivenName());
            data.put("Sex",driverInfo.getSex());
            data.put("ZipCode",driverInfo.getZipCode());
            data.put("Province",driverInfo.getProvince());
        } else if (result.getScanTypeForm() == HmsScan.CONTACT_DETAIL_FORM) {
            data.put("scanType", "contact_detail");
            HmsScan.ContactDetail contactDetail = result.getContactDetail();
            // ContactLinks is stored as the object the getter returns. Unlike the three lists
            // below, it is not converted item by item.
            data.put("ContactLinks",contactDetail.getContactLinks());
            // The name parts are nested under peopleName as their own object, not flattened into
            // data.
            HmsScan.PeopleName peopleName = contactDetail.getPeopleName();
            JSONObject peopleNameDict = new JSONObject();
            peopleNameDict.put("FamilyName",peopleName.getFamilyName());
            peopleNameDict.put("GivenName",peopleName.getGivenName());
            peopleNameDict.put("MiddleName",peopleName.getMiddleName());
            peopleNameDict.put("FullName",peopleName.getFullName());
            peopleNameDict.put("NamePrefix",peopleName.getNamePrefix());
            peopleNameDict.put("NameSuffix",peopleName.getNameSuffix());
            peopleNameDict.put("Spelling",peopleName.getSpelling());
            data.put("peopleName",peopleNameDict);
            data.put("Title",contactDetail.getTitle());
            data.put("Company",contactDetail.getCompany());
            data.put("Note",contactDetail.getNote());

            // Each list becomes a List of small JSONObjects, one per item. A null list leaves its
            // key out entirely, while an empty list gives an empty array.
            List<HmsScan.AddressInfo> addressInfos = contactDetail.getAddressesInfos();
            if (addressInfos != null) {
                List<JSONObject> addressList = new ArrayList<>();
                for (HmsScan.AddressInfo addressInfo:addressInfos) {
                    JSONObject addressInfoDict = new JSONObject();
                    addressInfoDict.put("AddressType", addressInfo.getAddressType());
                    addressInfoDict.put("AddressDetails", addressInfo.getAddressDetails());
                    addressList.add(addressInfoDict);
                }
                data.put("AddressesInfos",addressList);
            }

            List<HmsScan.EmailContent> emailContents = contactDetail.getEmailContents();
            if (emailContents != null) {
                List<JSONObject> emailContentsList = new ArrayList<>();
                for (HmsScan.EmailContent emailContent:emailContents) {
                    JSONObject emailContentsDict = new JSONObject();
                    emailContentsDict.put("SubjectInfo", emailContent.getSubjectInfo());
                    emailContentsDict.put("BodyInfo", emailContent.getBodyInfo());
                    // Inside contacts the email key is AddressInfo, with a capital A, unlike
                    // addressInfo in the email branch.
                    emailContentsDict.put("AddressInfo", emailContent.getAddressInfo());
                    emailContentsDict.put("AddressType", emailContent.getAddressType());
                    emailContentsList.add(emailContentsDict);
                }
                data.put("EmailContents",emailContentsList);
            }

            List<HmsScan.TelPhoneNumber> telPhoneNumbers = contactDetail.getTelPhoneNumbers();
            if (telPhoneNumbers != null) {
                List<JSONObject> telPhoneNumberList = new ArrayList<>();
                for (HmsScan.TelPhoneNumber telPhoneNumber:telPhoneNumbers) {
                    JSONObject telPhoneNumberDict = new JSONObject();
                    telPhoneNumberDict.put("UseType", telPhoneNumber.getUseType());
                    telPhoneNumberDict.put("TelPhoneNumber", telPhoneNumber.getTelPhoneNumber());
                    telPhoneNumberList.add(telPhoneNumberDict);
                }
                data.put("TelPhoneNumbers",telPhoneNumberList);
            }
        } else if (result.getScanTypeForm() == HmsScan.EVENT_INFO_FORM) {
            data.put("scanType", "event_info");
            HmsScan.EventInfo eventInfo = result.getEventInfo();
            data.put("AbstractInfo",eventInfo.getAbstractInfo());
            data.put("Theme",eventInfo.getTheme());
            data.put("PlaceInfo",eventInfo.getPlaceInfo());
            data.put("Condition",eventInfo.getCondition());
            data.put("Sponsor",eventInfo.getSponsor());

            // The begin and close times are nested as objects with the same seven keys. The begin
            // time is stored under startTime, not beginTime.
            HmsScan.EventTime startTime = eventInfo.getBeginTime();
            JSONObject startTimeDict = new JSONObject();
            startTimeDict.put("OriginalValue",startTime.getOriginalValue());
            startTimeDict.put("Day",startTime.getDay());
            startTimeDict.put("Hours",startTime.getHours());
            startTimeDict.put("Minutes",startTime.getMinutes());
            startTimeDict.put("Month",startTime.getMonth());
            startTimeDict.put("Year",startTime.getYear());
            startTimeDict.put("Seconds",startTime.getSeconds());
            data.put("startTime",startTimeDict);

            HmsScan.EventTime closeTime = eventInfo.getCloseTime();
            JSONObject closeTimeDict = new JSONObject();
            closeTimeDict.put("OriginalValue",closeTime.getOriginalValue());
            closeTimeDict.put("Day",closeTime.getDay());
            closeTimeDict.put("Hours",closeTime.getHours());
            closeTimeDict.put("Minutes",closeTime.getMinutes());
            closeTimeDict.put("Month",closeTime.getMonth());
            closeTimeDict.put("Year",closeTime.getYear());
            closeTimeDict.put("Seconds",closeTime.getSeconds());
            data.put("closeTime",closeTimeDict);
        }  else if (result.getScanTypeForm() == HmsScan.ISBN_NUMBER_FORM) {
            data.put("scanType", "isbn");
            data.put("message",result.getOriginalValue());
        }  else if (result.getScanTypeForm() == HmsScan.PURE_TEXT_FORM) {
            data.put("scanType", "text");
            data.put("message",result.getOriginalValue());
        }  else if (result.getScanTypeForm() == HmsScan.ARTICLE_NUMBER_FORM) {
            data.put("scanType", "article");
            data.put("message",result.getOriginalValue());
        }
        return data;
    }
}
