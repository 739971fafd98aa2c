package com.dorviza.jdf.core;
