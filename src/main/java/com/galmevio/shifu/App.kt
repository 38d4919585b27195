package com.galmevio.shifu

import android.app.Application

import com.galmevio.shifu.data.preference.IPreferencesManager
import com.galmevio.shifu.data.preference.PreferencesManager
import com.galmevio.shifu.di.KodeinX
import com.galmevio.shifu.epayments.liqpay.api.ILiqPayApi
import com.galmevio.shifu.view.utils.constants.Constants
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.singleton

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class App : Application() {

    // Filled when the Application is made, before any component, since the bindings are built lazily.
    init {
        KodeinX.kodein = Kodein {
            bind<IPreferencesManager>() with singleton { PreferencesManager(this@App) }
            bind<Constants>() with singleton { Constants() }
            bind<ILiqPayApi>() with singleton {
                // The system property "liqpay.url" points the app at another LiqPay server, such as the stand-in.
                Retrofit.Builder()
                        .baseUrl(System.getProperty("liqpay.url", ILiqPayApi.BASE_URL))
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build()
                        .create(ILiqPayApi::class.java)
            }
        }
    }
}
