/*
 * A bean whose fields all start non-null, as empty strings and an empty ArrayList.
 * getProfile_settings hands back the held list, so changes made through it change this profile.
 */
package au.com.aldafen.sharedliberaray.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The company shown on the documents; profile_settings lists which profile entries show.
 */
public class CompanyProfileModel {
    private String name = "";
    private String email = "";
    private String mobile = "";
    /**
     * setProfile_settings swaps in the given list without copying it.
     */
    private List<FiguresSetting> profile_settings = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public List<FiguresSetting> getProfile_settings() { return profile_settings; }
    public void setProfile_settings(List<FiguresSetting> profile_settings) { this.profile_settings = profile_settings; }
}
