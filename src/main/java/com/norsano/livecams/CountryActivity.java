package com.norsano.livecams;

/**
 * CategoryActivity's twin for countries: lists "all countries" and the countries with their
 * camera counts under the current search text and category; a tap sets the country filter.
 */
public class CountryActivity extends CategoryActivity {

    @Override
    int allItemsName() {
        return R.string.all_countries;
    }

    @Override
    String listPage() {
        String page = "countries.php?1=1";
        if (SearchActivity.category_id > 0) {
            page += "&category_id=" + SearchActivity.category_id;
        }
        return page;
    }

    @Override
    void select(Category c) {
        SearchActivity.country_id = c.id;
        SearchActivity.country_name = c.name;
    }
}
