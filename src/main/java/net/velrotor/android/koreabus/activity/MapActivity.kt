/*
 * Map screen: onCreate inflates its layout binding and hands it to setContentViewForAds instead of
 * calling setContentView directly.
 */
package net.velrotor.android.koreabus.activity

import android.os.Bundle

import net.velrotor.android.incheonBus.databinding.ActivityMapBinding

class MapActivity : SuperActivity() {
    private lateinit var binding: ActivityMapBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMapBinding.inflate(layoutInflater)

        setContentViewForAds(binding)
    }

    /**
     * The body is empty, so calls to it leave the screen unchanged.
     */
    override fun updateState() {
    }
}
