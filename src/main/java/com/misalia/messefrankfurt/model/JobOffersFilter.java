package com.misalia.messefrankfurt.model;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.Collections;
import java.util.List;

/**
 * The sort order of the job offers: "az" by the title of the offer, under its first letter, or
 * "exhibitor" by the exhibitor's name, shown as the subtitle of an offer, under that name.
 */
public class JobOffersFilter {
    private String mSortOrder = "az";

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Sorts the given list and returns it; ties fall back to the exhibitor's name.
     */
    public List<INews> sortByName(List<INews> jobOffers) {
        List<INews> sorted = jobOffers;
        Collections.sort(sorted, (lhs, rhs) -> {
            int result = SortUtils.compareTextNormalized(lhs.getDisplayTitle(), rhs.getDisplayTitle());
            if (result == 0) {
                result = SortUtils.compareTextNormalized(lhs.getDisplaySubTitle(), rhs.getDisplaySubTitle());
            }
            return result;
        });

        for (INews jobOffer : sorted) {
            jobOffer.setSection(SortUtils.getFirstAlphanumeric(jobOffer.getDisplayTitle()));
        }
        return sorted;
    }

    /**
     * Sorts the given list and returns it; ties fall back to the title of the offer.
     */
    public List<INews> sortByExhibitor(List<INews> jobOffers) {
        List<INews> sorted = jobOffers;
        Collections.sort(sorted, (lhs, rhs) -> {
            int result = SortUtils.compareTextNormalized(lhs.getDisplaySubTitle(), rhs.getDisplaySubTitle());
            if (result == 0) {
                result = SortUtils.compareTextNormalized(lhs.getDisplayTitle(), rhs.getDisplayTitle());
            }
            return result;
        });

        for (INews jobOffer : sorted) {
            // A null name becomes "" so setSection never receives null.
            String exhibitor = jobOffer.getDisplaySubTitle();
            jobOffer.setSection(exhibitor != null ? exhibitor : "");
        }
        return sorted;
    }
}
