package com.tornelor.fast.tools;

/**
 * The campaign an app was installed from: its name and source.
 */
public class CampaignInfo {

    private final String campaignName;
    private final String campaignSource;

    /**
     * Both values are kept as given, null included. The tests show them sent as cn and cs.
     */
    public CampaignInfo(String campaignName, String campaignSource) {
        this.campaignName = campaignName;
        this.campaignSource = campaignSource;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getCampaignSource() {
        return campaignSource;
    }
}
