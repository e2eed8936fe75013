package com.misalia.messefrankfurt.net;

import java.util.List;

/**
 * The server's answer to an online exhibitor search or a top box request, read by Gson. A search
 * page holds the ids of its exhibitors; resultsPosition is the 1-based position of its first one
 * among resultsTotal hits. A top box names an exhibitor, and a product for a top product.
 */
public class ExhibitorSearchResult
{
    public static final String TOP_OF_CATEGORY = "TopOfCategory";
    public static final String TOP_PRODUCT = "TopProduct";
    public static final String TOP_COMPANY = "TopCompany";

    private List<String> exhibitorIds;
    private List<String> topExhibitorIds;
    private int resultsPosition;
    private int resultsTotal;

    private String topType;
    private String topExhibitorId;
    private String topProductId;

    public List<String> getExhibitorIds()
    {
        return exhibitorIds;
    }

    public List<String> getTopExhibitorIds()
    {
        return topExhibitorIds;
    }

    public int getResultsPosition()
    {
        return resultsPosition;
    }

    public int getResultsTotal()
    {
        return resultsTotal;
    }

    /**
     * True while hits follow after this page.
     */
    public boolean hasMoreResults()
    {
        int count = exhibitorIds != null ? exhibitorIds.size() : 0;
        return count > 0 && resultsPosition - 1 + count < resultsTotal;
    }

    public String getTopExhibitorId()
    {
        return topExhibitorId;
    }

    public String getTopProductId()
    {
        return topProductId;
    }

    public boolean isTopOfCategory()
    {
        return TOP_OF_CATEGORY.equals(topType);
    }

    public boolean isTopProduct()
    {
        return TOP_PRODUCT.equals(topType);
    }

    public boolean isTopCompany()
    {
        return TOP_COMPANY.equals(topType);
    }
}
