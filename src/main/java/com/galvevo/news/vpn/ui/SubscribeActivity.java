package com.galvevo.news.vpn.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.subscribe.PremiumRepository;
import com.galvevo.news.vpn.utils.FirebaseUtils;

/**
 * Lists the subscription SKUs, one button each; a button starts the purchase of its SKU. The
 * "from" extra names the place that opened the page and is reported.
 */
public class SubscribeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        FirebaseUtils.getInstance().report("subscribe_page_show", "from", getIntent().getStringExtra("from"));

        LinearLayout skuList = findViewById(R.id.skuList);
        for (String sku : PremiumRepository.getInstance().getSkus()) {
            Button button = new Button(this);
            button.setText(sku);
            button.setOnClickListener(v -> PremiumRepository.getInstance().buySku(this, sku));
            skuList.addView(button);
        }
    }
}
