package com.dorvarex.girgir.revenue.api.pay

/** Posted on the Sly bus once a top-up has been paid. */
class PayUpEvent
