/*
 * Shows a scrolling list of news article thumbnails backed by a NewsViewModel scoped to this
 * fragment. onCreate observes the view model's state and starts the one-time load; each state
 * change updates the spinner and either refreshes the list or shows an alert. The adapter reads
 * viewModel.news directly on every bind and count, so the list has no copy of its own. Tapping a
 * row routes climb and circuit links to in-app screens through the navigation controller, and
 * opens any other link with an ACTION_VIEW intent.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Article
import com.bumptech.glide.Glide

/**
 * Shows news articles to the user.
 */
class NewsFragment : Fragment() {

    /**
     * Set only in onCreateView, so updateSpinner's safe calls do nothing while no view exists.
     */
    private var spinner: ProgressBar? = null

    private val viewModel: NewsViewModel by lazy {
        ViewModelProvider(this, NewsViewModel.Factory())[NewsViewModel::class.java]
    }

    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.state.observe(this) { onStateChanged(it) }
        // Calling this again on a recreated fragment is harmless, because load returns early once
        // the state has left INITIAL.
        viewModel.load(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_news, container, false)

        (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))

        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@NewsFragment.adapter
        }

        spinner = view.findViewById(R.id.spinner)
        // Run here as well as on state changes, so a newly inflated view shows the spinner if
        // loading is already under way.
        updateSpinner()

        return view
    }

    private fun updateSpinner() {
        if (viewModel.state.value == NewsViewModel.State.LOADING) {
            spinner?.visibility = View.VISIBLE
        } else {
            spinner?.visibility = View.GONE
        }
    }

    private fun onStateChanged(state: NewsViewModel.State) {
        updateSpinner()
        if (state == NewsViewModel.State.LOADED) {
            // The whole article list arrives at once, so the entire list is redrawn rather than
            // individual rows.
            adapter.notifyDataSetChanged()
        } else if (state == NewsViewModel.State.FAILED) {
            // No retry is offered, and the view model never leaves FAILED, so the list stays empty
            // for this fragment.
            val alert = AlertDialog.Builder(requireContext()).create()
            alert.setTitle("Alert")
            alert.setMessage("Could not load news.")
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            alert.show()
        }
    }

    private fun onArticleClicked(article: Article) {
        //If this is an article that we cover in this app, use the app to present it.
        // Else, use a web browser.
        var match = Regex("""^https://[^/]+/climbs/([^/]+)$""").find(article.link)
        if (match != null) {
            val climbUUID = match.groupValues[1]
            findNavController().navigate(R.id.news_climb_action, SimpleClimbFragmentArgs(climbUUID).toBundle())
            return
        }

        match = Regex("""^https://[^/]+/circuits/([^/]+)$""").find(article.link)
        if (match != null) {
            val circuitUUID = match.groupValues[1]
            findNavController().navigate(R.id.news_circuit_action, CircuitFragmentArgs(circuitUUID).toBundle())
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(article.link))
        startActivity(intent)
    }

    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val imageView: ImageView

        /**
         * Null after clearArticle, so clicks on an unbound row are ignored in onClick.
         */
        private var article: Article? = null

        init {
            itemView.setOnClickListener(this)
            imageView = itemView.findViewById(R.id.thumbnail)
        }

        fun setArticle(article: Article) {
            this.article = article
            // Cleared before the asynchronous Glide load, so a recycled row does not keep showing
            // the previous article's thumbnail while the new one loads.
            imageView.setImageResource(android.R.color.transparent)
            Glide.with(this@NewsFragment).load(article.image.url).into(imageView)
        }

        fun clearArticle() {
            article = null
            imageView.setImageResource(android.R.color.transparent)
        }

        override fun onClick(view: View) {
            val article = this.article
            if (article != null) {
                onArticleClicked(article)
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.list_item_article, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val news = viewModel.news
            // A missing news object or an out-of-range position binds an empty row instead of
            // throwing.
            if (news == null || position < 0 || position >= news.articles.size) {
                viewHolder.clearArticle()
            } else {
                viewHolder.setArticle(news.articles[position])
            }
        }

        override fun getItemCount(): Int {
            val news = viewModel.news
            // Zero rows until a successful load has set news.
            if (news == null) {
                return 0
            }
            return news.articles.size
        }
    }
}
