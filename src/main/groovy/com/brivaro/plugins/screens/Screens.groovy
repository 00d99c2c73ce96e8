/*
 * Names of the screens; each name is also the FXML view file and the prefix of its controller.
 */
package com.brivaro.plugins.screens

enum Screens {
    Login, Dashboard, Profile, ReceiptsConfig, PaymentSenseConfig, APIConfig, TeyaConfig,
    Receipt, PaymentSense, PaymentSenseEOD, Teya
}
