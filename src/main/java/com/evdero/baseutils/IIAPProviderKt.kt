package com.evdero.baseutils
