/*
 * Screen with a toolbar whose up arrow acts as back, hosting a CategoryListFragment built from the
 * launching intent's extras. The extras "position", "positiontext" and "mode" reach the fragment
 * as "index", "indextext" and "mode". If either of the first two is missing, the container stays
 * empty.
 */
package dev.zombies.drawingbook.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import dev.zombies.drawingbook.R;
import dev.zombies.drawingbook.fragments.CategoryListFragment;

public class CategoryListActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_nav_bar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final Drawable backArrow = toolbar.getNavigationIcon();
        // Tints the up arrow black; SRC_ATOP keeps the icon's shape and replaces its color.
        backArrow.setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);

        Intent intent = getIntent();
        int position;
        String positiontext, mode;
        if (intent.hasExtra("position") && intent.hasExtra("positiontext")) {
            // Since hasExtra was checked, the -1 default applies only when the extra exists but is
            // not an int.
            position = intent.getIntExtra("position", -1);
            positiontext = intent.getStringExtra("positiontext");
            // mode is not part of the check above and is null when absent.
            mode = intent.getStringExtra("mode");

            Fragment fragment = new CategoryListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("index", position);
            bundle.putString("indextext",positiontext);
            bundle.putString("mode", mode);
            fragment.setArguments(bundle);

            // A recreated screen already holds the fragment restored from its saved state.
            if (fragment !=null && savedInstanceState == null){
                FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                fm.add(R.id.container_frame,fragment);
                fm.commit();
            }
        }
    }
}
