package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.KeyEvent
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutMainBinding

/** The app's one activity: four tabs at the bottom, pages pushed above them. */
class MainActivity : AppCompatActivity() {

    lateinit var binding: LayoutMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.bottomNav.setOnItemSelectedListener { item ->
            val fragment = tabFragment(item.itemId) ?: return@setOnItemSelectedListener false
            supportFragmentManager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commitNow()
            true
        }
        if (savedInstanceState == null) selectTab(R.id.nav_ipc_home)
    }

    /** The page of a bottom tab, or null for a tab whose page is not joined. */
    private fun tabFragment(@IdRes id: Int): Fragment? = when (id) {
        else -> null
    }

    fun selectTab(@IdRes id: Int) {
        binding.bottomNav.selectedItemId = id
    }

    /** Opens the page a navigation id names: a tab, or a page pushed above the current one. */
    fun displayFragmentWithId(@IdRes id: Int) {
        if (binding.bottomNav.menu.findItem(id) != null) selectTab(id)
    }

    /** Pushes [fragment] above the current page; back returns. */
    fun displayFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val current = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        if (current is ToolbarFragment && current.onKeyDown(keyCode, event)) return true
        return super.onKeyDown(keyCode, event)
    }
}
