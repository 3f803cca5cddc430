/*
 * Chooses which fragment to host from the id of the main-menu button passed in the launching
 * intent, under a toolbar whose up arrow acts as back. Learn and draw both open a CategoryFragment
 * with the title and mode. Saved work opens a SavedWorkFragment with only the title, and any other
 * id leaves the container empty. Both the "fragment" and "fragmentitle" extras must be present for
 * anything to be shown.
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
import dev.zombies.drawingbook.fragments.CategoryFragment;
import dev.zombies.drawingbook.fragments.SavedWorkFragment;

public class ContentMainActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_nav_bar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final Drawable backArrow = toolbar.getNavigationIcon();
        backArrow.setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);

        Intent intent = getIntent();
        int fragmentId;
        String fragmentTitle, mode;
        if (intent.hasExtra("fragment") && intent.hasExtra("fragmentitle")) {
            // Generated resource ids are positive, so the -1 default matches no case below and no
            // fragment is added.
            fragmentId = intent.getIntExtra("fragment", -1);
            fragmentTitle = intent.getStringExtra("fragmentitle");
            mode = intent.getStringExtra("mode");

            Fragment fragment = null;
            switch (fragmentId) {
                // Both buttons reach the same fragment type, and any difference between them
                // travels only in the mode string.
                case R.id.btn_main_learn:
                case R.id.btn_main_draw:
                    fragment = new CategoryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", fragmentTitle);
                    bundle.putString("mode", mode);
                    fragment.setArguments(bundle);
                    break;

                // SavedWorkFragment receives the title but no mode.
                case R.id.btn_main_work:
                    fragment = new SavedWorkFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("title", fragmentTitle);
                    fragment.setArguments(arguments);
                    break;
            }

            // A recreated screen already holds the fragment restored from its saved state.
            if (fragment != null && savedInstanceState == null) {
                FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                fm.add(R.id.container_frame, fragment);
                fm.commit();
            }
        }
    }
}
