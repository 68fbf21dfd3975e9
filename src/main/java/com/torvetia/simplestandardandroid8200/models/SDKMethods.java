/*
 * Keeps the media URL that MainActivity plays and builds the JSON objects that it passes to AppSdk
 * as channel info and metadata. The set methods only pick a URL, while loadContentData and
 * loadDtvr also overwrite url with their own stream, so the current URL depends on which method
 * was called last. loadChannelInfo copies the current url, so it reflects those earlier calls.
 */
package com.torvetia.simplestandardandroid8200.models;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKMethods {

    /**
     * Read directly by MainActivity.setUpPlayer; it stays empty until a set or load method runs.
     */
    public String url = "";
    JSONObject content = null;
    private int random = 0;
  public void setContentUrl(){
      // Linear Video
        url = "https://media.example/sdk3/assets/CanYouNameaCountry.mp4";
    }

    public void setAdUrl(){
      Random r = new Random();
      // nextInt(15) returns 0 to 14, one index for each of the 15 file names; for example, 3 picks
      // the fourth entry.
      int index = r.nextInt(15);
      String[] videoUrl = {"GeicoMeteor.mp4","Overflowing.mp4","Grandpa.mp4","Hyundai.mp4","Researcher.mp4","Walrus.mp4",
              "GeicoMeteor.mp4","geicoHumpDay.mp4","GeicoPig.mp4","GeicoSpy.mp4","CleaningCrew.mp4",
              "Geico2.mp4","Geico4.mp4","Geico5.mp4","GeicoSoapOpera.mp4"};
      String videoFile = videoUrl[index];
        url = "https://media.example/sdk3/assets/" + videoFile;
    }

    public void setDtvrUrl(){
      // DTVR video
        url = "https://media.example/assets/dtvr/RTVOD_(PC-FD)_C3/prog_index.m3u8";
    }

    public JSONObject loadChannelInfo(){
            JSONObject channel = null;
            try {
                // mediaURL takes url at call time, so a set or load method should have run first.
                channel = new JSONObject()
                        .put("channelName", "ChannelTitle")
                        .put("mediaURL",url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return channel;

    }
    public JSONObject loadContentData(){
        url = "https://media.example/sdk3/assets/CanYouNameaCountry.mp4";
        // nextInt() spans the whole int range, so the suffix may be negative. section and
        // channelName share one value within a call and usually differ between calls.
        random = new Random().nextInt() + 1099;
        JSONObject content = null;
        try {
                content = new JSONObject()
                        .put("type", "content")
                        .put("assetid", "C77664")
                        .put("length", "3600")
                        .put("program", "Sample Program")
                        .put("segB", "CustomSegmentValueB")
                        .put("segC", "segmentC")
                        .put("title", "S2,E3")
                        .put("section", "SectionName_" + random)
                        .put("airdate", "20190826 10:00:00")
                        .put("isfullepisode", "y")
                        .put("adloadtype","2")
                        .put("channelName", "My Channel "+random)
                        .put("pipMode","false");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // The result is null only if a put throws JSONException.
        return content;
    }

    public JSONObject loadPreRollAdData(){
        JSONObject adObject = null;
        try {
            adObject = new JSONObject()
                .put("type", "preroll")
                .put("assetid", "AD1")
                .put("title", "ADPreTitle");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adObject;
    }

    public JSONObject loadDtvr(){
        JSONObject dtvrData = null;
        // Like loadContentData, this also resets url, here to the DTVR stream.
        url = "https://media.example/assets/dtvr/RTVOD_(PC-FD)_C3/prog_index.m3u8";
        try {
            dtvrData = new JSONObject()
                    .put("type", "content")
                    .put("adModel", "1");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dtvrData;
    }
}
